/*
 * Builds signature information from completion results instead of a signature-help request. It
 * asks for completions at a position, keeps only method items, and appends each one through the
 * client to the caller's list.
 */
package ai.grazie.code.research.agents.server.lsp

import org.eclipse.lsp4j.CompletionItemKind
import org.eclipse.lsp4j.CompletionParams
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.services.TextDocumentService

/**
 * Function class to request signature help for a symbol at a specific position
 */
internal class SignatureHelpViaCompletionRequest(
    val fileUri: String, 
    val position: Position, 
    val client: LspClient,
    val signatures: MutableList<SignatureInfo>,
) : (TextDocumentService) -> Unit {
    override fun invoke(service: TextDocumentService) {
        val completionParams = CompletionParams(TextDocumentIdentifier(fileUri), position)
        val completionList = service.completion(completionParams)?.get()
        // The server may answer with a plain item list on the left or a CompletionList on the
        // right. Both become one list, and a null reply becomes an empty one, so the loop adds
        // nothing.
        val completionItems = when {
            completionList == null -> emptyList()
            completionList.isLeft -> completionList.left
            completionList.isRight -> completionList.right.items
            else -> emptyList()
        }
        // Items of any other kind, such as functions or fields, are skipped.
        for (completion in completionItems.filter { it.kind == CompletionItemKind.Method }) {
            client.addMethodItem(completion, signatures)
        }
    }
}
