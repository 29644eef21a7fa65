/*
 * Collects a flow into an SSE channel and always tries to end that channel: it closes normally
 * when collection completes, and a ContinuousSSEException becomes one serialized error event
 * before closing.
 */
package ai.grazie.cloud.respond

import ai.grazie.model.cloud.sse.ServerSentEvent
import ai.grazie.model.cloud.sse.continuous.ContinuousSSEEvent
import ai.grazie.model.cloud.sse.continuous.ContinuousSSEException
import ai.grazie.model.cloud.sse.continuous.ContinuousSSEExceptionEvent
import ai.grazie.model.cloud.sse.continuous.serialize
import ai.grazie.utils.json.JSON
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow

public suspend inline fun <reified T> CoroutineScope.collectContinuousSse(
    flow: Flow<T>,
    myChannel: Channel<ServerSentEvent>,
    json: JSON,
) {
    try {
        // Closing only after collect returns keeps close from running while SseCollector may still
        // be writing to the channel.
        flow.collect(SseCollector(myChannel, json))
        myChannel.close()
    } catch (e: ContinuousSSEException) {
        if (e is ContinuousSSEException.Error) {
            logger.error("Error event found in continuous sse", e)
        }
        // Serialized with the ContinuousSSEEvent serializer, so the declared type matters
        val sseData: ContinuousSSEEvent = when (e) {
            is ContinuousSSEException.Cancellation -> ContinuousSSEExceptionEvent.Cancellation(e.reason)
            is ContinuousSSEException.Error -> ContinuousSSEExceptionEvent.Error(e.errorMessage)
            is ContinuousSSEException.PrematureEnd -> ContinuousSSEExceptionEvent.Error("Unhandled finish reason: ${e.reason.name}")
            is ContinuousSSEException.Timeout -> ContinuousSSEExceptionEvent.Timeout(e.message)
        }

        val sseSerialized =
            ServerSentEvent(data = ContinuousSSEEvent.serialize(sseData, json))
        // The event is sent before closing so readers get it as the last item.
        myChannel.send(sseSerialized)
        myChannel.close()
    } catch (e: Throwable) {
        // If the scope is cancelled, this throws, so the channel is not closed with the failure as
        // its cause.
        ensureActive()
        myChannel.close(e)
    }
}
