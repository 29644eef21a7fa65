/*
 * Ktor response helpers that either redirect to an API's absolute URL or stream a Flow of Data
 * items as server-sent events. The two public SSE variants differ only in how they turn a
 * ContinuousSSEException into a final event, and both hand off to the base function. There, a
 * launched producer serializes each item into a channel while the calling coroutine waits for the
 * first event before starting the response body. Closing the channel in the producer's finally
 * block is what ends the writer's loop.
 */
package ai.grazie.cloud.respond

import ai.grazie.model.cloud.API
import ai.grazie.model.cloud.AuthType
import ai.grazie.model.cloud.AuthVersion
import ai.grazie.model.cloud.sse.ServerSentEvent
import ai.grazie.model.cloud.sse.continuous.ContinuousSSEEvent
import ai.grazie.model.cloud.sse.continuous.ContinuousSSEException
import ai.grazie.model.cloud.sse.continuous.ContinuousSSEExceptionEvent
import ai.grazie.model.cloud.sse.continuous.ContinuousSSEExceptionEventV2
import ai.grazie.model.cloud.sse.continuous.Data
import ai.grazie.model.cloud.sse.continuous.serialize
import ai.grazie.utils.json.JSON
import io.ktor.http.CacheControl
import io.ktor.http.ContentType
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.cacheControl
import io.ktor.server.response.respondBytesWriter
import io.ktor.server.response.respondRedirect
import io.ktor.utils.io.writeStringUtf8
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ClosedReceiveChannelException
import kotlinx.coroutines.launch
import kotlinx.serialization.serializer
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * The target URL comes from api.absolute with the optional auth and version, and permanent picks a
 * permanent or temporary redirect status.
 */
public suspend fun ApplicationCall.respondRedirect(api: API, auth: AuthType? = null, version: AuthVersion? = null, permanent: Boolean = false) {
    respondRedirect(api.absolute(auth, version), permanent)
}

/**
 * Here PrematureEnd has no event type of its own, so it becomes an Error whose message names the
 * finish reason.
 */
public suspend inline fun <reified T: Data> ApplicationCall.respondContinuousSSE(flow: Flow<T>, json: JSON = JSON.Default) {
    coroutineScope {
        this@respondContinuousSSE.respondContinuousSSEBase(flow, json) { e ->
            when (e) {
                is ContinuousSSEException.Cancellation -> ContinuousSSEExceptionEvent.Cancellation(e.reason)
                is ContinuousSSEException.Error -> ContinuousSSEExceptionEvent.Error(e.errorMessage)
                is ContinuousSSEException.PrematureEnd -> ContinuousSSEExceptionEvent.Error("Unhandled finish reason: ${e.reason.name}")
                is ContinuousSSEException.Timeout -> ContinuousSSEExceptionEvent.Timeout(e.message)
            }
        }
    }
}

/**
 * Each of the four exception cases maps to its own V2 event type, so PrematureEnd keeps its reason
 * as data.
 */
public suspend inline fun <reified T: Data> ApplicationCall.respondContinuousSSEV2(flow: Flow<T>, json: JSON = JSON.Default) {
    coroutineScope {
        this@respondContinuousSSEV2.respondContinuousSSEBase(flow, json) { e ->
            when (e) {
                is ContinuousSSEException.Cancellation -> ContinuousSSEExceptionEventV2.Cancellation(e.reason)
                is ContinuousSSEException.Timeout -> ContinuousSSEExceptionEventV2.Timeout(e.message)
                is ContinuousSSEException.PrematureEnd -> ContinuousSSEExceptionEventV2.PrematureEnd(e.reason)
                is ContinuousSSEException.Error -> ContinuousSSEExceptionEventV2.Error(e.errorMessage)
            }
        }
    }
}

/**
 * The function is reified so that serializer<T>() resolves at the call site; mapException is
 * noinline because it runs inside the launched lambda.
 */
public suspend inline fun <reified T: Data> ApplicationCall.respondContinuousSSEBase(
    flow: Flow<T>,
    json: JSON,
    noinline mapException: (ContinuousSSEException) -> ContinuousSSEEvent
) = coroutineScope {
    response.cacheControl(CacheControl.NoCache(null))

    // The channel has no buffer, so each send suspends until the writer has received the previous
    // event.
    val myChannel = Channel<ServerSentEvent>()
    // Serializes the flow into events; closing the channel marks the end of the stream
    launch {
        try {
            flow.collect {
                myChannel.send(ServerSentEvent(ContinuousSSEEvent.serialize(it, serializer<T>(), json)))
            }
        } catch (e: ContinuousSSEException) {
            // Only ContinuousSSEException is turned into a closing event; any other exception
            // still closes the channel through finally.
            myChannel.send(ServerSentEvent(ContinuousSSEEvent.serialize(mapException(e), ContinuousSSEEvent.serializer(), json)))
        } finally {
            myChannel.close()
        }
    }

    // If the channel closes before any event arrives, receive throws, which lets an empty flow get
    // an empty event stream.
    val firstMessage = try {
        myChannel.receive()
    } catch (e: ClosedReceiveChannelException) {
        // Nothing was produced: respond with an empty event stream
        respondBytesWriter(
            contentType = ContentType.Text.EventStream,
            producer = { },
        )
        return@coroutineScope
    }

    respondBytesWriter(
        contentType = ContentType.Text.EventStream,
        producer = {
            writeStringUtf8(firstMessage.toString())
            flush()
            for (event in myChannel) {
                writeStringUtf8(event.toString())
                flush()
            }
        }
    )
}

val logger: Logger = LoggerFactory.getLogger("ai.grazie.cloud.respond.RespondKt")
