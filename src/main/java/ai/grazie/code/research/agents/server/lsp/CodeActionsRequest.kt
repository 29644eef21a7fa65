/*
 * Requests the code actions a language server offers for one range of a file and stores them,
 * formatted by the client, in a shared reference. The caller passes an instance as a function over
 * TextDocumentService and reads result.element afterwards.
 */
package ai.grazie.code.research.agents.server.lsp

import java.nio.file.Path

import kotlin.jvm.internal.Ref

import org.eclipse.lsp4j.CodeActionContext
import org.eclipse.lsp4j.CodeActionParams
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.services.TextDocumentService

/**
 * Function class to request code actions
 */
internal class CodeActionsRequest(
    val path: Path,
    val range: Range,
    val result: Ref.ObjectRef<List<CodeActionDescription>>,
    val client: LspClient
) : (TextDocumentService) -> Unit {
    override fun invoke(service: TextDocumentService) {
        val fileUri = path.toUri().toString()
        // The context carries no diagnostics and no trigger kind, so the request is not tied to
        // any reported problem.
        val context = CodeActionContext(emptyList(), null)
        val params = CodeActionParams(TextDocumentIdentifier(fileUri), range, context)
        val future = service.codeAction(params)
        // get blocks until the server answers; a null future or null answer leaves result.element
        // unchanged.
        val codeActions = future?.get()
        if (codeActions != null) {
            result.element = client.formatCodeActions(codeActions)
        }
    }
}
