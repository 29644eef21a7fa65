package ai.grazie.cloud.log

import io.ktor.server.application.ApplicationCall
import org.slf4j.Logger
import org.slf4j.event.Level

/**
 * A call logging configuration that is used during plugin installation
 */
class CallLoggingConfig {
    /**
     * Kept private and exposed read-only, so predicates are added only through filter.
     */
    private val filtersList = mutableListOf<(ApplicationCall) -> Boolean>()
    internal val filters: List<(ApplicationCall) -> Boolean> get() = filtersList

    /**
     * The [Logger] to use
     */
    var logger: Logger? = null

    /**
     * The log level to use when it writes records
     */
    var level: Level = Level.INFO

    /**
     * Add a predicate to filter records to be logged
     */
    fun filter(predicate: (ApplicationCall) -> Boolean) {
        // Predicates accumulate; calling filter again adds one rather than replacing the earlier
        // ones.
        filtersList.add(predicate)
    }

    /**
     * Assign custom formatting of requests
     */
    internal var formatCall: (ApplicationCall) -> String = ::formatCallDefault

    /**
     * Customize how calls are logged
     */
    fun format(formatter: (ApplicationCall) -> String) {
        // Replaces the previous formatter; only the last one set is used.
        formatCall = formatter
    }
}
