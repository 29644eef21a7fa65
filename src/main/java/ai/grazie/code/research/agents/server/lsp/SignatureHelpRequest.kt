/*
 * Asks the server for signature help at a position and stores what the client derives from it in
 * signatures.
 */
package ai.grazie.code.research.agents.server.lsp

import kotlin.jvm.internal.Ref

import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.SignatureHelpParams
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.services.TextDocumentService

/**
 * Function class to request signature help for a symbol at a specific position
 */
internal class SignatureHelpRequest(
    val fileUri: String, 
    val position: Position, 
    val signatures: Ref.ObjectRef<List<SignatureInfo>>,
    val client: LspClient
) : (TextDocumentService) -> Void? {
    override fun invoke(service: TextDocumentService): Void? {
        val params = SignatureHelpParams(TextDocumentIdentifier(fileUri), position)
        // thenAccept stores the result before get returns. With no future from the server, invoke
        // returns null at once and stores nothing.
        return service.signatureHelp(params)?.thenAccept { signatureHelp ->
            signatures.element = client.processSignatureHelpResult(signatureHelp)
        }?.get()
    }
}
