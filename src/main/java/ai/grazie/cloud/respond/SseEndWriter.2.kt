package ai.grazie.cloud.respond

import io.ktor.util.cio.ChannelIOException
import io.ktor.utils.io.ByteWriteChannel
import io.ktor.utils.io.ClosedByteChannelException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel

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
