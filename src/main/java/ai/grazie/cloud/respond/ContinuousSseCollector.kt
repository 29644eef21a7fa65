/*
 * Drains a flow of continuous SSE events into a channel of server-sent events, serializing each
 * with the serializer of the reified type T, then closes the channel so the reader's loop ends. A
 * ContinuousSSEException instead ends the stream with one last event from mapException, serialized
 * with the base event serializer.
 */
package ai.grazie.cloud.respond

import ai.grazie.model.cloud.sse.ServerSentEvent
import ai.grazie.model.cloud.sse.continuous.ContinuousSSEEvent
import ai.grazie.model.cloud.sse.continuous.ContinuousSSEException
import ai.grazie.model.cloud.sse.continuous.serialize
import ai.grazie.utils.json.JSON
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.serializer

internal suspend inline fun <reified T : ContinuousSSEEvent> CoroutineScope.collectContinuousSse(
    flow: Flow<T>,
    myChannel: Channel<ServerSentEvent>,
    mapException: (ContinuousSSEException) -> ContinuousSSEEvent,
    json: JSON,
) {
    try {
        flow.collect { e ->
            myChannel.send(ServerSentEvent(ContinuousSSEEvent.serialize(e, serializer<T>(), json)))
        }
        myChannel.close()
    } catch (e: ContinuousSSEException) {
        if (e is ContinuousSSEException.Error) {
            logger.error("Error event found in continuous sse", e)
        }
        val event = mapException(e)
        myChannel.send(ServerSentEvent(ContinuousSSEEvent.serialize(event, ContinuousSSEEvent.serializer(), json)))
        myChannel.close()
    } catch (throwable: Throwable) {
        // Throws if this scope was cancelled, so the cancellation spreads instead of being passed
        // to the channel as a failure.
        ensureActive()
        myChannel.close(throwable)
    }
}
