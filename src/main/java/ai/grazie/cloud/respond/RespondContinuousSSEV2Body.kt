package ai.grazie.cloud.respond

import ai.grazie.cloud.exceptions.SSERespondWarningException
import ai.grazie.model.cloud.sse.ServerSentEvent
import ai.grazie.utils.json.JSON
import io.ktor.http.CacheControl
import io.ktor.http.ContentType
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.cacheControl
import io.ktor.server.response.respondBytesWriter
import io.ktor.util.cio.ChannelIOException
import io.ktor.utils.io.ClosedByteChannelException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ClosedReceiveChannelException
import kotlinx.coroutines.flow.Flow

/**
 * Responds to the call with a stream of SSE events.
 *
 * @param [json] - JSON conversion used when forwarding the flow into the channel
 * @param [call] - Ktor respond call
 * @param [flow] - Flow of SSE events to respond to the client
 */
class RespondContinuousSSEV2Body(
    private val call: ApplicationCall,
    private val flow: Flow<ServerSentEvent>,
    private val json: JSON,
) {

    suspend operator fun invoke() {
        coroutineScope {
            // setup response
            call.response.cacheControl(CacheControl.NoCache(null))

            // preview the first message before the response body is started
            val myChannel = Channel<ServerSentEvent>()
            // Runs the flow in a child of this scope, so a failure in the flow fails the whole
            // respond call and cancelling the scope stops the flow.
            launch {
                flow.forwardFlowToChannel(myChannel, json)
            }
            val firstMessage = try {
                // Suspends until the first event arrives; the channel is unbuffered, so the
                // producer waits for each receive.
                myChannel.receive()
            } catch (_: ClosedReceiveChannelException) {
                // channel is closed, no events in the flow
                call.respondBytesWriter(ContentType.Text.EventStream) {
                    writeSSEEnd()
                }
                // Returns only from the scope, after an empty flow has been answered with just the
                // end event.
                return@coroutineScope
            }


            // The body starts only once a first event exists, so an error thrown before any event
            // leaves the response unstarted.
            call.respondBytesWriter(contentType = ContentType.Text.EventStream) {
                try {
                    writeSSEMessage(firstMessage)
                    // Ends when the forwarding side closes the channel; an error it closes with is
                    // rethrown here.
                    for (m in myChannel) {
                        writeSSEMessage(m)
                    }
                    // emit the "end of stream" event after a successful flow
                    writeSSEEnd()
                } catch (e: CancellationException) {
                    // Cancellation passes through untouched so it is neither logged nor swallowed.
                    throw e
                } catch (e: ChannelIOException) {
                    logger.warn("SSERespond channel write exception", e)
                    // The client side is gone, so the producer is cancelled instead of rethrowing
                    // the I/O error.
                    this@coroutineScope.cancel()
                } catch (e: ClosedByteChannelException) {
                    logger.warn("SSERespond closed write channel exception", e)
                    this@coroutineScope.cancel()
                } catch (e: SSERespondWarningException) {
                    logger.warn("SSERespond unhandled exception", e)
                    throw e
                } catch (e: Throwable) { // Exceptions; Errors;
                    // if the scope has been cancelled, rethrow the cancellation instead of logging
                    this@coroutineScope.coroutineContext.ensureActive()
                    logger.error("SSERespond unhandled exception", e)
                    throw e
                }
            }
        }
    }
}
