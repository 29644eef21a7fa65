/*
 * Looks up where the symbol at a position is defined and appends each found location to the
 * caller's list through the client. It accepts both reply forms the protocol allows, plain
 * locations or location links, and invoke waits for the answer before returning.
 */
package ai.grazie.code.research.agents.server.lsp

import java.nio.file.Path

import org.eclipse.lsp4j.DefinitionParams
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.services.TextDocumentService

/**
 * Function class to request definition locations for a symbol at a specific position
 */
internal class DefinitionRequest(
    val path: Path,
    val position: Position,
    val client: LspClient,
    val result: MutableList<Location>
) : (TextDocumentService) -> Unit? {
    override fun invoke(service: TextDocumentService): Unit? {
        val params = DefinitionParams(TextDocumentIdentifier(path.toUri().toString()), position)
        // When the server gives no future the whole chain is null, so invoke returns null and the
        // list is left untouched.
        return service.definition(params)?.thenApply { definition ->
            if (definition.isLeft) {
                // Each side of the reply goes through its own client helper, so result receives
                // one kind of entry whichever form arrived.
                for (location in definition.left) {
                    client.addRelativeLocation(location, result)
                }
            } else if (definition.isRight) {
                for (locationLink in definition.right) {
                    client.addRelativeLocationLink(locationLink, result)
                }
            }
        }?.get()
    }
}
