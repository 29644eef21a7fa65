package ai.grazie.cloud.respond

import io.ktor.util.cio.ChannelIOException
import io.ktor.utils.io.ByteWriteChannel
import io.ktor.utils.io.ClosedByteChannelException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel

/**
 * Attempts to write correct end to SSE stream, cancels pipeline in case of broken channel
 * */
internal suspend fun ByteWriteChannel.writeSseEndOrCancel(scope: CoroutineScope) {
    // If the client has already gone, writing the end marker fails, and the pipeline is cancelled
    // instead of the error being thrown.
    try {
        writeSSEEnd()
    } catch (e: ChannelIOException) {
        // Cancelling the scope stops the producers still feeding this response.
        scope.cancel()
    } catch (e: ClosedByteChannelException) {
        scope.cancel()
    }
}
