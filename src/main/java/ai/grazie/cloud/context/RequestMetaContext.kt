/*
 * Holds the start time and request ID for one call, stored under a call attribute key.
 */
package ai.grazie.cloud.context

import ai.grazie.model.cloud.RequestID
import ai.grazie.utils.mpp.time.Timestamp

import io.ktor.util.AttributeKey

data class RequestMetaContext(val start: Timestamp, val id: RequestID) {
    companion object {
        /**
         * Private to the module so callers go through the meta extension.
         */
        internal val key = AttributeKey<RequestMetaContext>("request-id")
    }
}
