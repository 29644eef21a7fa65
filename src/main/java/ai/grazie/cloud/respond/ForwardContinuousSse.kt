/*
 * Sends each event of a typed flow to a server-sent-event channel as serialized JSON, then closes
 * the channel. A continuous-stream exception becomes one final exception event. Other failures
 * close the channel with their cause, unless the scope was cancelled.
 */
package ai.grazie.cloud.respond

import ai.grazie.model.cloud.sse.ServerSentEvent
import ai.grazie.model.cloud.sse.continuous.ContinuousSSEEvent
import ai.grazie.model.cloud.sse.continuous.ContinuousSSEException
import ai.grazie.model.cloud.sse.continuous.ContinuousSSEExceptionEventV2
import ai.grazie.model.cloud.sse.continuous.serialize
import ai.grazie.utils.json.JSON

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.serializer

/**
 *  Catches, logs and transforms errors into [ContinuousSSEExceptionEventV2]
 */
internal suspend inline fun <reified T : ContinuousSSEEvent> CoroutineScope.forwardContinuousSse(
    flow: Flow<T>,
    myChannel: Channel<ServerSentEvent>,
    json: JSON
) {
    // Every path either closes the channel or rethrows.
    try {
        flow.collect {
            // serializer<T>() needs the reified T, which is why the function is inline.
            myChannel.send(ServerSentEvent(ContinuousSSEEvent.serialize(it, serializer<T>(), json)))
        }
        myChannel.close()
    } catch (e: ContinuousSSEException) {
        // Only Error is logged; the other three kinds are forwarded without logging.
        if (e is ContinuousSSEException.Error) {
            logger.error("Error event found in continuous sse", e)
        }
        // The when has no else branch, so each exception subtype needs its own branch here.
        val event: ContinuousSSEEvent = when (e) {
            is ContinuousSSEException.Cancellation -> ContinuousSSEExceptionEventV2.Cancellation(e.reason)
            is ContinuousSSEException.Timeout -> ContinuousSSEExceptionEventV2.Timeout(e.message)
            is ContinuousSSEException.PrematureEnd -> ContinuousSSEExceptionEventV2.PrematureEnd(e.reason)
            is ContinuousSSEException.Error -> ContinuousSSEExceptionEventV2.Error(e.errorMessage)
        }
        // The base ContinuousSSEEvent serializer is used because event is not of type T.
        myChannel.send(ServerSentEvent(ContinuousSSEEvent.serialize(event, ContinuousSSEEvent.serializer(), json)))
        myChannel.close()
    } catch (e: Throwable) {
        // Rethrows if the scope itself was cancelled instead of forwarding the error
        coroutineContext.ensureActive()
        // Closing with the cause lets the reader see the failure rather than a normal end.
        myChannel.close(e)
    }
}
