/*
 * Acts as the client side of a language server session. It prints each server notification to
 * standard output and answers each request at once with an already completed future. Error-type
 * messages from showMessage and logMessage are kept in errorMessages for callers to read. When the
 * server asks for a workspace edit, the edit is written to disk one file at a time through the JVM
 * document provider. The reply then reports the edit as applied.
 */
package ai.grazie.code.research.agents.server.lsp

import ai.grazie.code.files.jvm.JVMDocumentProvider
import java.net.URI
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.runBlocking
import org.eclipse.lsp4j.ApplyWorkspaceEditParams
import org.eclipse.lsp4j.ApplyWorkspaceEditResponse
import org.eclipse.lsp4j.MessageActionItem
import org.eclipse.lsp4j.MessageParams
import org.eclipse.lsp4j.MessageType
import org.eclipse.lsp4j.PublishDiagnosticsParams
import org.eclipse.lsp4j.RegistrationParams
import org.eclipse.lsp4j.ShowMessageRequestParams
import org.eclipse.lsp4j.WorkspaceEdit
import org.eclipse.lsp4j.jsonrpc.services.JsonNotification
import org.eclipse.lsp4j.jsonrpc.services.JsonRequest
import org.eclipse.lsp4j.services.LanguageClient

internal class CustomLanguageClient : LanguageClient {
    /**
     * Holds the text of Error-type showMessage and logMessage notifications in the order they
     * arrive; nothing in this class clears it.
     */
    val errorMessages = mutableListOf<String>()

    @JsonNotification("$/typescriptVersion")
    fun typescriptVersion(version: Any?) {
        println("TypeScript version: $version")
    }

    @JsonRequest("_typescript.rename")
    fun typescriptRename(params: Any?): CompletableFuture<Any?> {
        println("Received _typescript.rename request")
        return CompletableFuture.completedFuture(null)
    }

    @JsonNotification("language/status")
    fun languageStatus(status: Any) {
        println("Language status: $status")
    }

    override fun applyEdit(params: ApplyWorkspaceEditParams): CompletableFuture<ApplyWorkspaceEditResponse> {
        println("Received applyEdit request")
        // Each URI key becomes a path that is passed to applyWorkspaceEdit, which then picks that
        // URI's edits out of the same changes map.
        params.edit.changes?.forEach { (uri, _) ->
            val file = Path.of(URI(uri))
            applyWorkspaceEdit(file, params.edit)
        }
        return CompletableFuture.completedFuture(ApplyWorkspaceEditResponse(true))
    }

    override fun telemetryEvent(any: Any?) {
        println("Telemetry event: $any")
    }

    override fun publishDiagnostics(diagnostics: PublishDiagnosticsParams) {
        println("Publishing diagnostics: $diagnostics")
    }

    override fun showMessage(messageParams: MessageParams) {
        println("Showing message: $messageParams")
        if (messageParams.type == MessageType.Error) {
            errorMessages.add(messageParams.message)
        }
    }

    /**
     * Resolves to null, so no action item is chosen for the server's prompt.
     */
    override fun showMessageRequest(requestParams: ShowMessageRequestParams): CompletableFuture<MessageActionItem> {
        return CompletableFuture.completedFuture(null)
    }

    override fun logMessage(message: MessageParams) {
        println("Log message: ${message.type} - ${message.message}")
        if (message.type == MessageType.Error) {
            errorMessages.add(message.message)
        }
    }

    override fun registerCapability(params: RegistrationParams): CompletableFuture<Void> {
        println("Registering capability: ${params.registrations}")
        return CompletableFuture.completedFuture(null)
    }

    private fun applyWorkspaceEdit(path: Path, edit: WorkspaceEdit) {
        // runBlocking makes the calling thread wait until every edit for this file has been
        // written, so applyEdit replies only afterwards.
        runBlocking {
            edit.changes?.forEach { (uri, textEdits) ->
                if (Path.of(URI(uri)) != path) return@forEach
                // Bottom-up order keeps the line numbers of the remaining edits valid
                textEdits.sortedWith(TextEditCharacterDescendingComparator(TextEditLineDescendingComparator())).forEach { textEdit ->
                    val range = modifyFileContentForRange(textEdit, path)
                    // The range returned for the edit is replaced in the file at path by the
                    // edit's newText.
                    JVMDocumentProvider.Edit.setText(path, textEdit.newText, range)
                }
            }
        }
    }
}
