package ai.grazie.cloud

import ai.grazie.utils.mpp.LoggerFactory
import ai.grazie.utils.mpp.create
import io.ktor.server.application.Application

/**
 * Runs [block] on the application, logging any startup failure before rethrowing it.
 */
public fun Application.serviceSetup(block: Application.() -> Unit) {
    // Startup failures are logged under the "Startup" logger before being rethrown, so the failure
    // still aborts startup.
    try {
        block()
    } catch (t: Throwable) {
        LoggerFactory.create("Startup").error(t) { "Service failed to start" }
        throw t
    }
}
