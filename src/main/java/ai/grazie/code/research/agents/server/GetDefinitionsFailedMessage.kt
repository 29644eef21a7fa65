/*
 * Supplies a fixed failure message through a no-argument function.
 */
package ai.grazie.code.research.agents.server

internal object GetDefinitionsFailedMessage : () -> String {
    override fun invoke(): String = "GetDefinitions failed"
}
