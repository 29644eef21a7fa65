/*
 * Gives each request one meta context, created on first access and reused for the rest of the
 * call.
 */
package ai.grazie.cloud.context

import ai.grazie.model.cloud.RequestID
import ai.grazie.utils.mpp.time.Timestamp

import io.ktor.server.request.ApplicationRequest

val ApplicationRequest.meta: RequestMetaContext
    get() = call.attributes.getOrNull(RequestMetaContext.key) ?: let {
        val meta = RequestMetaContext(Timestamp.now(), RequestID.random())
        call.attributes.put(RequestMetaContext.key, meta)
        meta
    }
