/*
 * Returns the same fixed text on every call, naming a failed SignatureHelp.
 */
package ai.grazie.code.research.agents.server.lsp

object SignatureHelpFailedMessage : () -> String {
    override fun invoke() = "SignatureHelp failed"
}
