// Stand-in for Ktor's request body limit plugin (io.ktor.server.plugins.bodylimit), whose module no
// registry here serves: a route-scoped plugin that refuses bodies past the limit with
// PayloadTooLargeException (answered 413 by the exception handling).
package io.ktor.server.plugins.bodylimit

import io.ktor.http.HttpHeaders
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.Hook
import io.ktor.server.application.createRouteScopedPlugin
import io.ktor.server.application.hooks.ReceiveRequestBytes
import io.ktor.server.plugins.PayloadTooLargeException
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.ByteWriteChannel
import io.ktor.utils.io.cancel
import io.ktor.utils.io.readAvailable
import io.ktor.utils.io.writeFully
import io.ktor.utils.io.writer
import kotlinx.coroutines.Dispatchers

class RequestBodyLimitConfig {
    internal var limit: (ApplicationCall) -> Long = { Long.MAX_VALUE }

    /** The largest body accepted for a call, in bytes. */
    fun bodyLimit(limit: (ApplicationCall) -> Long) {
        this.limit = limit
    }
}

val RequestBodyLimit = createRouteScopedPlugin("RequestBodyLimit", ::RequestBodyLimitConfig) {
    val limitOf = pluginConfig.limit

    onCall { call ->
        // A declared length over the limit is refused before the body is read.
        val limit = limitOf(call)
        val length = call.request.headers[HttpHeaders.ContentLength]?.toLongOrNull()
        if (length != null && length > limit) throw PayloadTooLargeException(limit)
    }

    on(ReceiveRequestBytes) { call, body ->
        // Any other body is counted as it is read.
        val limit = limitOf(call)
        call.writer(Dispatchers.IO) {
            try {
                copyWithLimit(body, channel, limit)
            } catch (e: PayloadTooLargeException) {
                channel.cancel(e)
                body.cancel(e)
            }
        }.channel
    }

    on(RethrowPayloadTooLarge, Unit)
}

private suspend fun copyWithLimit(from: ByteReadChannel, to: ByteWriteChannel, limit: Long) {
    val buffer = ByteArray(8192)
    var total = 0L
    while (true) {
        val read = from.readAvailable(buffer, 0, buffer.size)
        if (read == -1) break
        total += read
        if (total > limit) throw PayloadTooLargeException(limit)
        to.writeFully(buffer, 0, read)
    }
}

/**
 * Whoever reads a counted body sees the refusal wrapped (a failed conversion, for instance); it is
 * handed on unwrapped so that it is answered 413.
 */
private object RethrowPayloadTooLarge : Hook<Unit> {
    override fun install(pipeline: ApplicationCallPipeline, handler: Unit) {
        pipeline.intercept(ApplicationCallPipeline.Plugins) {
            try {
                proceed()
            } catch (e: Throwable) {
                throw generateSequence(e) { it.cause }.firstOrNull { it is PayloadTooLargeException } ?: e
            }
        }
    }
}
