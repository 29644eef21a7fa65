/*
 * Supplies the fixed text "Extract failed" as a function value for logging.
 */
package ai.grazie.code.research.agents.server.lsp

internal object ExtractCodeFailedMessage : () -> String {
    override fun invoke(): String = "Extract failed"
}
