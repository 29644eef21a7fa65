/*
 * Gathers suspend predicates and passes a check only when all of them hold.
 */
package ai.grazie.cloud.limit

import io.ktor.server.application.ApplicationCall

@LimitationDSLMarker
class LimitationDSL<Value> {
    private val limits = mutableListOf<suspend (ApplicationCall, Value) -> Boolean>()

    /**
     * Stops at the first false result; with no limits added it returns true.
     */
    suspend fun check(call: ApplicationCall, value: Value): Boolean = limits.all { limit -> limit(call, value) }

    fun add(limit: suspend (ApplicationCall, Value) -> Boolean) = limits.add(limit)
}
