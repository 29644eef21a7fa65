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
