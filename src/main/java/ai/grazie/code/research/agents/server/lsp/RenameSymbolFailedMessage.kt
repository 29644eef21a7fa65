/*
 * A message function that always returns the same fixed RenameSymbol failure text.
 */
package ai.grazie.code.research.agents.server.lsp

object RenameSymbolFailedMessage : () -> String {
    override fun invoke(): String = "RenameSymbol failed"
}
