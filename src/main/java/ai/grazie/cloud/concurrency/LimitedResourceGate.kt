/*
 * Limits how many suspending bodies run at once; Semaphore does this with a coroutine semaphore
 * holding total permits.
 */
package ai.grazie.cloud.concurrency

import kotlinx.coroutines.sync.withPermit

public abstract class LimitedResourceGate(private val total: Int) {
    public abstract suspend fun <T> acquire(body: suspend () -> T): T

    public class Semaphore(total: Int) : LimitedResourceGate(total) {
        private val semaphore = kotlinx.coroutines.sync.Semaphore(total)

        override suspend fun <T> acquire(body: suspend () -> T): T {
            // Callers beyond total suspend until a permit is released; withPermit releases it even
            // when body throws.
            return semaphore.withPermit { body() }
        }
    }
}
