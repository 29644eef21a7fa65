/*
 * Fetches the code actions for a range and returns the single extract action the client picks,
 * choosing by extractingVariable. Every failure path throws IllegalStateException with its own
 * message: no actions at all, no matching action, or a match that is not held as a CodeAction on
 * the right side.
 */
package ai.grazie.code.research.agents.server.lsp

import java.nio.file.Path

import org.eclipse.lsp4j.CodeAction
import org.eclipse.lsp4j.CodeActionContext
import org.eclipse.lsp4j.CodeActionParams
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.services.TextDocumentService

/**
 * Function class to extract a specific code action
 */
internal class ExtractCodeActionRequest(
    val path: Path,
    val range: Range,
    val client: LspClient,
    val extractingVariable: Boolean
) : (TextDocumentService) -> CodeAction {
    override fun invoke(service: TextDocumentService): CodeAction {
        val fileUri = path.toUri().toString()
        val context = CodeActionContext(emptyList(), null)
        val params = CodeActionParams(TextDocumentIdentifier(fileUri), range, context)
        
        val codeActions = service.codeAction(params)?.get()
        // Both a null reply and an empty list end here, so findExtractAction always receives at
        // least one entry.
        if (codeActions.isNullOrEmpty()) {
            throw IllegalStateException("No extract actions available")
        }
        
        val matchingAction = client.findExtractAction(codeActions, extractingVariable)
                ?: throw IllegalStateException("No matching extract action available")
        
        // Only the right side holds a CodeAction; a left-side match is rejected, not converted.
        if (matchingAction.isRight) {
            return matchingAction.right
        } else {
            throw IllegalStateException("No matching extract action found")
        }
    }
}
