/*
 * Sends a rename of the symbol at a position to newName and stores the client's processed edits in
 * renames. fileUri is passed to the server unchanged, so it must already be a URI string.
 */
package ai.grazie.code.research.agents.server.lsp

import kotlin.jvm.internal.Ref

import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.RenameParams
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.services.TextDocumentService

/**
 * Function class to perform rename operation
 */
internal class RenameRequest(
    val fileUri: String, 
    val position: Position, 
    val newName: String, 
    val renames: Ref.ObjectRef<List<LspClient.FileEdit>>,
    val client: LspClient,
) : (TextDocumentService) -> Unit {
    override fun invoke(service: TextDocumentService) {
        val params = RenameParams(TextDocumentIdentifier(fileUri), position, newName)
        val workspaceEdit = service.rename(params)?.get()
        // A null workspace edit leaves renames.element as it was.
        if (workspaceEdit != null) {
            renames.element = client.processRenameResult(workspaceEdit)
        }
    }
}
