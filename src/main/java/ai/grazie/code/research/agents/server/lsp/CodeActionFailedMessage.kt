/*
 * A message function that always returns the same fixed CodeAction failure text.
 */
package ai.grazie.code.research.agents.server.lsp

object CodeActionFailedMessage : () -> String {
    override fun invoke(): String = "CodeAction failed"
}
