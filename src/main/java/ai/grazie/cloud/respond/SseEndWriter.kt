package ai.grazie.cloud.respond

import io.ktor.util.cio.ChannelIOException
import io.ktor.utils.io.ByteWriteChannel
import io.ktor.utils.io.ClosedByteChannelException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel

// A closed or broken output channel stops the producing scope
internal suspend fun ByteWriteChannel.writeSseEnd(scope: CoroutineScope) = try {
    // Both channel failures mean the client is gone, so further producing is pointless.
    writeSSEEnd()
} catch (e: ChannelIOException) {
    scope.cancel()
} catch (e: ClosedByteChannelException) {
    scope.cancel()
}

// A broken client connection cancels the surrounding scope instead of failing.
internal suspend fun CoroutineScope.writeSseEnd(
    writer: ByteWriteChannel
) = try {
    // Only the two connection exceptions are caught; any other exception propagates.
    writer.writeSSEEnd()
} catch (e: ChannelIOException) {
    cancel()
} catch (e: ClosedByteChannelException) {
    cancel()
}
