package ai.grazie.cloud.concurrency

import ai.grazie.utils.mpp.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

public suspend fun waitForCondition(
    timeout: Duration = Duration.millis(500),
    condition: () -> Boolean
) {
    var time = Duration.millis(0)
    // Polls every 100 ms; with the 500 ms default, a condition still false after the check that
    // follows the fifth wait throws AssertionError.
    while (time.less(timeout) && !condition()) {
        // The delay runs on a single-threaded view of Default.
        withContext(Dispatchers.Default.limitedParallelism(1)) { delay(100) }
        time = time.plus(Duration.millis(100))
        if (time.greaterOrEqual(timeout) && !condition()) throw AssertionError("Failed to wait for condition in $timeout")
    }
}
