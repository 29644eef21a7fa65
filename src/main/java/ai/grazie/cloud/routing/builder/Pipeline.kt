/*
 * Runs steps in insertion order: each step calls proceed to invoke the next, so one that skips it
 * ends the chain.
 */
package ai.grazie.cloud.routing.builder

import io.ktor.server.application.ApplicationCall

public class Pipeline<Value>(
    steps: LinkedHashSet<suspend (Pipeline<Value>, Value) -> Unit> = linkedSetOf(),
    public val call: ApplicationCall
) {
    /**
     * Shared iterator, so steps are consumed once per pipeline.
     */
    private val iterator: Iterator<suspend (Pipeline<Value>, Value) -> Unit> = steps.iterator()

    public suspend fun proceed(value: Value) {
        if (iterator.hasNext()) iterator.next().invoke(this, value)
    }
}
