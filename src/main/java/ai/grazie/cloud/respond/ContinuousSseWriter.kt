/*
 * Writes server-sent events to a response byte channel: the given first message, then each event
 * received from the channel until it is closed, then an end marker. Lost-connection errors are
 * logged as warnings and cancel the enclosing scope; other failures are logged and rethrown.
 */
package ai.grazie.cloud.respond

import ai.grazie.cloud.exceptions.SSERespondWarningException
import ai.grazie.model.cloud.sse.ServerSentEvent
import io.ktor.util.cio.ChannelIOException
import io.ktor.utils.io.ByteWriteChannel
import io.ktor.utils.io.ClosedByteChannelException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.channels.Channel

internal suspend fun CoroutineScope.writeContinuousSse(
    writer: ByteWriteChannel,
    firstMessage: ServerSentEvent,
    myChannel: Channel<ServerSentEvent>,
) {
    try {
        writer.writeSSEMessage(firstMessage)
        // If the producer closed the channel with a throwable, this loop rethrows it, so it
        // reaches the catch blocks below.
        for (element in myChannel) {
            writer.writeSSEMessage(element)
        }
        writer.writeSSEEnd()
    } catch (e: CancellationException) {
        throw e
    } catch (e: ChannelIOException) {
        logger.warn("SSERespond channel write exception", e)
        // Cancels the scope instead of rethrowing, so a broken connection stops the surrounding
        // work without an error log.
        cancel()
    } catch (e: ClosedByteChannelException) {
        logger.warn("SSERespond closed write channel exception", e)
        cancel()
    } catch (e: SSERespondWarningException) {
        logger.warn("SSERespond unhandled exception", e)
        throw e
    } catch (e: Throwable) {
        ensureActive()
        logger.error("SSERespond unhandled exception", e)
        throw e
    }
}
