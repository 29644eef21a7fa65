package ai.grazie.code.research.agents.server.lsp

import ai.grazie.code.files.jvm.JVMDocumentProvider.Edit
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.DocumentProvider.DocumentRange
import ai.grazie.code.files.model.DocumentProvider.Position as DocumentPosition
import ai.grazie.code.research.agents.server.FileSystemApi
import io.ktor.util.normalizeAndRelativize
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.URI
import java.nio.file.Path
import java.nio.file.Paths
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import kotlin.concurrent.thread
import kotlin.io.path.readText
import kotlin.io.path.writeText
import org.eclipse.lsp4j.ClientCapabilities
import org.eclipse.lsp4j.CodeAction
import org.eclipse.lsp4j.CodeActionCapabilities
import org.eclipse.lsp4j.CodeActionContext
import org.eclipse.lsp4j.CodeActionKind
import org.eclipse.lsp4j.CodeActionKindCapabilities
import org.eclipse.lsp4j.CodeActionLiteralSupportCapabilities
import org.eclipse.lsp4j.CodeActionParams
import org.eclipse.lsp4j.Command
import org.eclipse.lsp4j.CompletionItem
import org.eclipse.lsp4j.CompletionItemKind
import org.eclipse.lsp4j.CompletionParams
import org.eclipse.lsp4j.DefinitionParams
import org.eclipse.lsp4j.DidChangeConfigurationCapabilities
import org.eclipse.lsp4j.DidOpenTextDocumentParams
import org.eclipse.lsp4j.DocumentRangeFormattingParams
import org.eclipse.lsp4j.ExecuteCommandParams
import org.eclipse.lsp4j.FormattingOptions
import org.eclipse.lsp4j.InitializeParams
import org.eclipse.lsp4j.InitializedParams
import org.eclipse.lsp4j.LocationLink
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.RenameCapabilities
import org.eclipse.lsp4j.RenameParams
import org.eclipse.lsp4j.SignatureHelp
import org.eclipse.lsp4j.SignatureHelpParams
import org.eclipse.lsp4j.TextDocumentClientCapabilities
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.TextDocumentItem
import org.eclipse.lsp4j.TextEdit
import org.eclipse.lsp4j.WorkspaceClientCapabilities
import org.eclipse.lsp4j.WorkspaceEdit
import org.eclipse.lsp4j.WorkspaceEditCapabilities
import org.eclipse.lsp4j.WorkspaceFolder
import org.eclipse.lsp4j.jsonrpc.Launcher
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.services.LanguageServer
import org.eclipse.lsp4j.services.TextDocumentService

/**
 * A client for generic Language Server Protocol (LSP) interactions over `stdin/stdout`.
 *
 * This client provides a high-level interface for common LSP operations.
 *
 * Operations that involve server communication are **synchronous**, blocking the current thread
 * and returning the processed, formatted result directly.
 *
 * However, certain operations like [extractCodeAction] are **asynchronous** (`suspending`)
 * because they apply workspace edits to files, and require [init] before being used.
 *
 * @param serverCommand The command to start the external language server process (e.g., `["npx", "typescript-language-server", "--stdio"]`).
 * @param languageId The specific language identifier (e.g., "kotlin", "python", "typescript") for the project being analyzed. This is important for proper function's work.
 */
class LspClient(private val serverCommand: List<String>, private val languageId: String) {
    /** Custom listener to capture server app messages. */
    private val customClient = CustomLanguageClient()

    private var serverProcess: Process? = null

    /**
     * The LSP proxy object. It is initialized in [init] after the server process is launched.
     * Defaulting to null here and using `!!` in the code until the server is running.
     */
    private var server: LanguageServer? = null

    private var executorService: ExecutorService? = null

    /** The launcher for the LSP connection. */
    private var launcher: Launcher<LanguageServer>? = null

    /** The Future that completes when the launcher's message listening loop terminates. */
    private var launcherFuture: Future<Void>? = null

    /** Future that is completed when the LSP server initialization handshake is finished. */
    private var initialized = CompletableFuture<Void>()

    /**
     * Launches, connects to, and initializes the remote language server.
     *
     * IMPORTANT: Must be called before any analysis operations.
     */
    fun init(
        projectRootDir: Path,
        renameCapabilities: RenameCapabilities = RenameCapabilities(),
        initParams: InitializeParams = InitializeParams()
    ) {
        // A server still running from an earlier init is shut down first, so that it is not
        // orphaned when the fields below are replaced.
        shutdown()
        initialized = CompletableFuture()
        serverProcess = ProcessBuilder(serverCommand).start()

        // The server's stderr is drained on its own thread so that a full pipe buffer cannot stall
        // the server process. The loop ends when the stream reaches end of file, which happens
        // once the process exits.
        thread { stderrThread(serverProcess!!) }

        executorService = Executors.newCachedThreadPool()

        launcher = Launcher.createIoLauncher(
            customClient,
            LanguageServer::class.java, // Specify the LanguageServer interface
            serverProcess?.inputStream,
            serverProcess?.outputStream,
            executorService,
            { input -> input } // Identity wrapper for stdio connection
        )

        server = launcher?.remoteProxy
        launcherFuture = launcher?.startListening()

        val initializeParams = createInitializeParams(projectRootDir, renameCapabilities, initParams)
        // init returns before the handshake finishes. The `initialized` notification is sent only
        // after the server answers `initialize`, and only then is the `initialized` future
        // completed.
        server?.initialize(initializeParams)?.thenAccept {
            server?.initialized(InitializedParams())
            initialized.complete(null)
        }
    }

    /**
     * Shuts down the language server and cleans up resources.
     *
     * Sends the LSP `shutdown()` and `exit()` requests.
     * Also shuts down the internal executor service for IO operations.
     */
    fun shutdown() {
        // exit, destroy and waitFor run only once the server answers `shutdown`, asynchronously,
        // on the server and process of this moment rather than on those a later init starts.
        // shutdown itself returns without waiting for them.
        val server = server
        val serverProcess = serverProcess
        server?.shutdown()?.thenRun {
            server?.exit()
            serverProcess?.destroy()
            serverProcess?.waitFor()
        }
        // The executor is shut down right away. Already submitted tasks still run, but no new ones
        // are accepted.
        executorService?.shutdown()
    }

    /**
     * Retrieves the definition location(s) for a symbol at the given position.
     *
     * Implements the LSP `textDocument/definition` request.
     *
     * @param path The path to the file containing the symbol.
     * @param position The position of the symbol (line and character).
     * @return A list of [Location] objects pointing to the definition(s).
     */
    fun getDefinitions(path: Path, position: Position): List<Location> {
        // The list is filled inside the callback. The blocking get() guarantees it is complete
        // before it is returned.
        val result = mutableListOf<Location>()
        try {
            executeServerOperation(path) { _ ->
                server!!.textDocumentService.definition(definitionParams(path, position))
                    .thenAccept { either ->
                        when {
                            // The server may answer with plain Locations or with LocationLinks.
                            // Both forms are turned into relativized Locations in the same list.
                            either.isLeft -> either.left.forEach {
                                addRelativeLocation(it, result)
                            }

                            either.isRight -> either.right.forEach {
                                addRelativeLocationLink(it, result)
                            }
                        }
                    }
                    .get() // Wait for the completion of the async call chain
            }
            return result
        } catch (e: Exception) {
            throw IllegalStateException("Error during get definition: ${e.javaClass.simpleName} - ${e.message}")
        }
    }

    /**
     * Retrieves signature help information for a method call at the given position.
     *
     * Implements the LSP `textDocument/signatureHelp` request.
     *
     * @param path The path to the file.
     * @param position The position within the method call arguments.
     * @return A list of [SignatureInfo] objects detailing the available method signatures.
     */
    fun getSignatureHelp(path: Path, position: Position): List<SignatureInfo> {
        val fileUri = path.toUri().toString()
        // The callback assigns this var, and get() makes that assignment happen before the return.
        var signatures: List<SignatureInfo> = emptyList()
        try {
            executeServerOperation(path) {
                server!!.textDocumentService.signatureHelp(signatureHelpParams(fileUri, position))
                    .thenAccept { signatureHelp -> signatures = processSignatureHelpResult(signatureHelp) }
                    .get() // Wait for the completion
            }

            return signatures
        } catch (e: Exception) {
            throw IllegalStateException("Error during signature help: ${e.javaClass.simpleName} - ${e.message}")
        }
    }

    /**
     * Retrieves signature help information by querying the auto-completion provider directly
     * and collecting the method items it returns.
     *
     * @param path The path to the file.
     * @param position The position within the code.
     * @return A list of [SignatureInfo] objects derived from common auto-completion items.
     */
    fun getSignatureHelpViaCompletion(path: Path, position: Position): List<SignatureInfo> {
        val fileUri = path.toUri().toString()
        val signatures = mutableListOf<SignatureInfo>()
        try {
            executeServerOperation(path) {
                server!!.textDocumentService.completion(signatureHelpViaCompletionParams(fileUri, position))
                    .thenAccept { completions ->
                        // A server may answer with a CompletionList or with a plain array of items.
                        val items = if (completions.isRight) completions.right.items else completions.left
                        items.forEach { item ->
                            if (item.kind == CompletionItemKind.Method) {
                                addMethodItem(item, signatures)
                            }
                        }
                    }
                    .get() // Wait for the completion
            }
        } catch (e: Exception) {
            throw IllegalStateException("Error during signature help: ${e.javaClass.simpleName} - ${e.message}")
        }

        return signatures
    }

    /**
     * Renames a symbol throughout the workspace.
     *
     * Implements the LSP `textDocument/rename` request.
     *
     * @param path The path to the file containing the symbol to rename.
     * @param position The position of the symbol.
     * @param newName The new name for the symbol.
     * @return A list of [FileEdit] objects representing all changes required across the workspace.
     */
    fun renameSymbol(path: Path, position: Position, newName: String): List<FileEdit> {
        val fileUri = path.toUri().toString()
        var renames: List<FileEdit> = emptyList()

        try {
            executeServerOperation(path) {
                server!!.textDocumentService
                    .rename(renameSymbolParams(fileUri, position, newName))
                    .thenAccept { workspaceEdit ->
                        // A server may answer null when it has nothing to rename: no edits then.
                        if (workspaceEdit != null) renames = processRenameResult(workspaceEdit)
                    }
                    .get()
            }
            return renames
        } catch (e: Exception) {
            throw IllegalStateException("Error during rename operation: ${e.javaClass.simpleName} - ${e.message}")
        }
    }

    /**
     * Retrieves a list of available code actions for a given document range.
     *
     * Implements the LSP `textDocument/codeAction` request.
     *
     * @param path The path to the file.
     * @param range The range in the document for which code actions are requested.
     * @return A formatted list of [CodeActionDescription] objects.
     */
    fun getCodeActions(path: Path, range: Range): List<CodeActionDescription> {
        var result = emptyList<CodeActionDescription>()
        try {
            executeServerOperation(path) {
                server!!.textDocumentService.codeAction(codeActionsParams(path, range))
                    .thenAccept { codeActions -> result = formatCodeActions(codeActions) }
                    .get()
            }

            return result
        } catch (e: Exception) {
            throw IllegalStateException("Error getting code actions: ${e.javaClass.simpleName} - ${e.message}")
        }
    }

    /**
     * Extracts a function or variable based on a code action.
     *
     * This is a complex, asynchronous operation that finds an "extract function/variable"
     * code action from the server and executes it. For Java workspace edits it also
     * re-syncs the file with the server and formats the extracted range.
     *
     * @param path The path to the file to be modified.
     * @param range The exact range of the code to extract.
     * @param newName The desired name for the new function or variable.
     * @param extractingVariable If true, attempts to find an "extract variable" action;
     * otherwise, searches for function/method extraction.
     * @throws IllegalStateException if the required code action cannot be found or applying the edit fails.
     */
    suspend fun extractCodeAction(path: Path, range: Range, newName: String, extractingVariable: Boolean = false) {
        try {
            // This local value shadows the property, so the code below uses a non-null server that
            // was checked once.
            val server: LanguageServer = server ?: throw IllegalStateException("Server not initialized")
            val oldContent = path.readText()
            val codeAction = executeServerOperation(path) { textDocumentService ->
                val codeActions = textDocumentService.codeAction(codeActionsParams(path, range)).get()
                val extractAction = findExtractAction(codeActions, extractingVariable)
                    ?: throw IllegalStateException("No extract action found.")
                // The code action found in the list may not yet carry its edit or command.
                // Resolving it asks the server to fill those in before they are read below.
                // An action that already carries them is used as it is (not every server answers
                // `codeAction/resolve`).
                extractAction.right.takeIf { it.edit != null || it.command != null }
                    ?: textDocumentService.resolveCodeAction(extractAction.right).get()
            }

            val edit = codeAction.edit

            if (edit != null) {
                applyCodeActionEdit(path, edit)
            } else if (codeAction.command != null) {
                // This Java command is not executed on the server. Its edits are taken from the
                // action and written to disk locally by JavaLspEditProcessor.
                if (codeAction.command!!.command == "java.apply.workspaceEdit") {
                    val applier = JavaLspEditProcessor()
                    val fileUri = path.toUri().toString()
                    val fileEdits = applier.applyJavaWorkspaceEdit(path, codeAction)
                    modifyFile(fileEdits)

                    // The file is read again after writing, and the new text is sent to the
                    // server. This lets range formatting below work on the text as it now stands,
                    // not on the text from the earlier `didOpen`.
                    val newerText = path.readText()
                    notifyServerAboutFileChange(server, fileUri, newerText)

                    // The extracted function's range is found by comparing the text before and
                    // after the edit. When no range is found, formatting is skipped.
                    val extractedFunctionRange = applier.findExtractedJavaFunctionRange(oldContent, newerText)
                    if (extractedFunctionRange != null) {
                        formatChangedRange(path, server, extractedFunctionRange, applier)
                    }
                } else {
                    executeCommandForExtract(codeAction, server)
                }
            } else {
                throw IllegalStateException("Selected action does not contain an edit or a command")
            }

            val newContent = path.readText()
            // An extraction that leaves the file byte-for-byte unchanged is treated as a failure,
            // whichever branch ran.
            if (newContent == oldContent) {
                throw IllegalStateException("File content did not change after executing command.")
            }
        } catch (e: Exception) {
            // Every failure, including those thrown above, is rewrapped here with only the class
            // name and message of the original exception.
            throw IllegalStateException("Error during extraction: ${e.javaClass.simpleName} - ${e.message}")
        }
    }

    /**
     * Consumes and prints the standard error stream from the server process.
     *
     * @param serverProcess The process running the external LSP server.
     * @see shutdown
     */
    private fun stderrThread(serverProcess: Process) {
        val reader = BufferedReader(InputStreamReader(serverProcess.errorStream))
        while (true) {
            // readLine returns null at end of stream, which ends the thread.
            val line = reader.readLine() ?: break
            println(line)
        }
    }

    /**
     * Creates the initialization parameters required by the LSP specification.
     *
     * This includes setting up the client's capabilities (code actions, rename and workspace)
     * and adding specific language-server initialization options.
     *
     * @param projectRootDir The root directory of the project/workspace.
     * @param renameCapabilities The rename capabilities of the current server.
     * @param initParams Custom language-server initialization options.
     * @return The configured [InitializeParams] object for the `initialize` request.
     */
    private fun createInitializeParams(
        projectRootDir: Path,
        renameCapabilities: RenameCapabilities,
        initParams: InitializeParams
    ): InitializeParams {
        val params = InitializeParams()

        val capabilities = ClientCapabilities()
        val textDocument = TextDocumentClientCapabilities()

        /**
         * TODO: Is it possible to get capabilities from different servers dynamically?
         *  It would make the client more flexible and know much more about real
         *  possibilities given from the server side.
         */
        val codeAction = CodeActionCapabilities()

        codeAction.dynamicRegistration = true

        val codeActionLiteral = CodeActionLiteralSupportCapabilities()
        val codeActionKind = CodeActionKindCapabilities()
        codeActionKind.valueSet = listOf(
            CodeActionKind.QuickFix,
            CodeActionKind.Refactor,
            CodeActionKind.RefactorExtract,
            CodeActionKind.RefactorInline,
            CodeActionKind.RefactorRewrite,
            CodeActionKind.Source,
            CodeActionKind.SourceOrganizeImports,
        )
        codeActionLiteral.codeActionKind = codeActionKind
        codeAction.codeActionLiteralSupport = codeActionLiteral
        codeAction.isPreferredSupport = true
        codeAction.dataSupport = true
        textDocument.codeAction = codeAction

        // The rename capabilities are passed through unchanged from init.
        textDocument.rename = renameCapabilities

        capabilities.textDocument = textDocument

        /**
         * TODO: We need to track the capabilities of both sides in another LSP client implementations
         *  Do we really need all these stuff with WorkspaceClientCapabilities here?
         */
        val workspace = WorkspaceClientCapabilities()

        // With applyEdit set to false, the server is told not to push `workspace/applyEdit`
        // requests. Edits it returns are written to disk by this client instead.
        workspace.applyEdit = false

        val workspaceEdit = WorkspaceEditCapabilities()
        // documentChanges is the form read by applyCodeActionEdit and processRenameResult, so the
        // server is told it may use it.
        workspaceEdit.documentChanges = true
        workspace.workspaceEdit = workspaceEdit

        val didChangeConfiguration = DidChangeConfigurationCapabilities()
        didChangeConfiguration.dynamicRegistration = true
        workspace.didChangeConfiguration = didChangeConfiguration

        workspace.workspaceFolders = true
        workspace.configuration = false
        capabilities.workspace = workspace

        params.capabilities = capabilities

        // A single workspace folder is declared, named after the last element of the project root
        // path.
        params.workspaceFolders =
            listOf(WorkspaceFolder(projectRootDir.toUri().toString(), projectRootDir.fileName.toString()))

        // This sends the pid of this JVM to the server in the `initialize` request.
        params.processId = ProcessHandle.current().pid().toInt()

        // The caller's server-specific initializationOptions are sent as they are. Its own
        // capabilities and folders are not merged into the params built here.
        params.initializationOptions = initParams.initializationOptions

        return params
    }


    /**
     * Synchronously executes a server operation after notifying the server that the document is open.
     *
     * This boilerplate method performs the 'textDocument/didOpen' notification
     * before calling the actual request logic.
     *
     * @param path The path of the file whose operation needs to be executed.
     * @param operation The block of code to run, which receives the [TextDocumentService] instance.
     * @return The result of the operation.
     * @throws IllegalStateException if the server or TextDocumentService is not initialized.
     */
    private fun <T> executeServerOperation(path: Path, operation: (TextDocumentService) -> T): T {
        val server = server ?: throw IllegalStateException("Server not initialized")
        val textDocumentService = server.textDocumentService ?: throw IllegalStateException("TextDocumentService not available")
        // A request sent right after init waits for the `initialize` handshake to finish.
        initialized.get()

        val fileUri = path.toUri().toString()
        // Every operation first sends `didOpen` with version 1 and the current on-disk text. This
        // way the server answers against what is in the file now, even when the file was edited
        // after the last call.
        textDocumentService.didOpen(DidOpenTextDocumentParams(TextDocumentItem(fileUri, languageId, 1, path.readText())))

        return operation(textDocumentService)
    }

    /**
     * Applies a list of file changes (edits).
     *
     * This method groups changes by file, sorts changes within each file in descending order,
     * and applies the text replacements.
     *
     * @param edits The list of [FileEdit]s to apply.
     * @param replaceAllText If true, replaces the entire file content
     * with the text of the *first* edit in the file group.
     */
    suspend fun modifyFile(edits: List<FileEdit>, replaceAllText: Boolean = false) {
        // Edits are grouped per file URI, so each file's edits are sorted and applied
        // independently.
        edits.groupBy { it.uri }.forEach { (uri, fileEdits) ->
            val file = Path.of(URI(uri))
            // Edits are applied from the end of the file towards the start. Replacing a later
            // range never moves the line or character positions of an earlier one, so the
            // coordinates sent by the server stay valid throughout.
            val sortedEdits = fileEdits.sortedWith(
                compareByDescending<FileEdit> { it.startLine }
                    .thenByDescending { it.startCharacter }
            )

            if (replaceAllText && sortedEdits.isNotEmpty()) {
                // With replaceAllText, the whole file becomes the text of the edit that starts
                // latest, since the list is sorted in descending order. All other edits for that
                // file are ignored.
                Edit.setText(file, sortedEdits.first().newText)
            } else {
                sortedEdits.forEach { edit ->
                    Edit.setText(
                        file, edit.newText,
                        DocumentRange(
                            DocumentPosition(edit.startLine, edit.startCharacter),
                            DocumentPosition(edit.endLine, edit.endCharacter)
                        )
                    )
                }
            }
        }
    }

    /**
     * Helper: Converts a [LocationLink] into a portable, relativized [Location]
     * and adds it to the result list.
     * @see relativize
     */
    internal fun addRelativeLocationLink(link: LocationLink, result: MutableList<Location>) {
        val absolutePath = Paths.get(URI(link.targetUri)).toAbsolutePath().toString()

        when (val relative = FileSystemApi.relativize(absolutePath)) {
            is FileSystemApi.ResolvedPath.Success -> {
                // Link targets are normalized before conversion to text, while plain Locations
                // below use the relativized path as it is.
                val relativePath = relative.path.normalizeAndRelativize().toString()
                result.add(Location(relativePath, link.targetRange.toTextRange()))
            }
            is FileSystemApi.ResolvedPath.Error -> {
                // A target that cannot be relativized aborts the whole request instead of being
                // skipped.
                throw IllegalStateException("Cannot relativize path $absolutePath")
            }
        }
    }

    /**
     * Helper: Converts a standard [org.eclipse.lsp4j.Location] into a
     * portable, relativized [Location] and adds it to the result list.
     *
     * @see relativize
     */
    internal fun addRelativeLocation(location: org.eclipse.lsp4j.Location, result: MutableList<Location>) {
        val absolutePath = Paths.get(URI(location.uri)).toAbsolutePath().toString()

        when (val relative = FileSystemApi.relativize(absolutePath)) {
            is FileSystemApi.ResolvedPath.Success -> {
                val relativePath = relative.path.toString()
                result.add(Location(relativePath, location.range.toTextRange()))
            }
            is FileSystemApi.ResolvedPath.Error -> {
                throw IllegalStateException("Cannot relativize path $absolutePath")
            }
        }
    }

    /**
     * Helper: Processes a [SignatureHelp] object received from the server
     * and maps it to a list of portable [SignatureInfo] objects.
     * @see getSignatureHelp
     */
    internal fun processSignatureHelpResult(signatureHelp: SignatureHelp?): List<SignatureInfo> {
        return signatureHelp?.signatures?.map { signature ->
            val documentation = signature.documentation?.let { if (it.isLeft) it.left else it.right.value }?.replace("\n", " ") ?: "None"
            // A parameter label given as offsets instead of a string becomes "Unknown".
            val parametersList = signature.parameters?.map { param ->
                param.label.left ?: "Unknown"
            } ?: emptyList()

            SignatureInfo(
                signature = signature.label,
                documentation = documentation,
                parameters = parametersList,
                detail = "None"
            )
        } ?: emptyList()
    }

    /**
     * Helper: Processes a method [CompletionItem] and maps it to a [SignatureInfo] object.
     * @see getSignatureHelpViaCompletion
     */
    internal fun addMethodItem(item: CompletionItem, signatures: MutableList<SignatureInfo>) {
        val detail = item.detail ?: "None"
        val documentation = when {
            item.documentation?.isLeft == true -> item.documentation.left
            item.documentation?.isRight == true -> item.documentation.right.value
            else -> "None"
        }
        val label = item.label ?: "None"
        signatures.add(
            SignatureInfo(
                signature = label,
                documentation = documentation,
                parameters = emptyList(),
                detail = detail
            )
        )
    }

    /**
     * Helper: Flattens the complex [WorkspaceEdit] structure, handling both
     * the simple `changes` map and the richer `documentChanges` object list,
     * and converts all edits into a unified list of portable [FileEdit]s.
     *
     * @see renameSymbol
     */
    internal fun processRenameResult(workspaceEdit: WorkspaceEdit): List<FileEdit> {
        val renames = mutableListOf<FileEdit>()
        // Edits from the `changes` map and from `documentChanges` are both appended to the same
        // list. If a server fills both, they appear twice.
        workspaceEdit.changes?.forEach { (uri, edits) ->
            edits.forEach { edit -> renames.add(createFileEdit(uri, edit)) }
        }

        workspaceEdit.documentChanges?.forEach { change ->
            if (change.isLeft) {
                // Only text document edits are collected. File create, rename and delete
                // operations in documentChanges are skipped.
                change.left?.let { textDocumentEdit ->
                    textDocumentEdit.edits.forEach { edit ->
                        renames.add(createFileEdit(textDocumentEdit.textDocument.uri, edit))
                    }
                }
            }
        }
        return renames
    }

    /**
     * Helper: Formats the list of raw [Either<Command, CodeAction>]
     * into portable [CodeActionDescription] objects, handling both
     * legacy (Command) and modern (CodeAction) types.
     * @see getCodeActions
     */
    internal fun formatCodeActions(codeActions: List<Either<Command, CodeAction>>): List<CodeActionDescription> {
        val codeActionsList = mutableListOf<CodeActionDescription>()
        codeActions.forEach { action ->
            if (action.isLeft) {
                val command = action.left
                codeActionsList.add(
                    CodeActionDescription(
                        command.title,
                        "Not specified",
                        command.command
                    )
                )
            } else if (action.isRight) {
                val codeAction = action.right
                val kind = codeAction.kind ?: "Not specified"
                val codeActionText = codeAction.command?.command ?: "None"
                codeActionsList.add(
                    CodeActionDescription(
                        codeAction.title,
                        kind,
                        codeActionText
                    )
                )
            }
        }
        return codeActionsList
    }

    /**
     * Helper: Iterates through the list of available code actions and returns
     * the first one that matches the extraction criteria (based on title keywords
     * like "extract", "variable", "function", "method").
     *
     * @see extractCodeAction
     */
    internal fun findExtractAction(
        codeActions: List<Either<Command, CodeAction>>,
        extractingVariable: Boolean
    ): Either<Command, CodeAction>? {
        // Only full CodeActions are considered, never bare Commands. The first one whose title
        // contains "Extract", and also "variable" or "function"/"method", is chosen; for a
        // variable, when no title contains "variable", the first "Extract" title containing
        // "constant" (TypeScript's action). Title matching ignores case.
        fun find(word: String) = codeActions.find { action ->
            action.isRight &&
                    action.right.title.contains("Extract", ignoreCase = true) &&
                    if (extractingVariable) {
                        action.right.title.contains(word, ignoreCase = true)
                    } else {
                        action.right.title.contains("function", ignoreCase = true) ||
                                action.right.title.contains("method", ignoreCase = true)
                    }
        }
        return find("variable") ?: if (extractingVariable) find("constant") else null
    }

    /**
     * Helper: Applies the [WorkspaceEdit] returned directly by the server
     * by writing each text edit of its document changes to the file it names, last edits first.
     *
     * @see extractCodeAction
     */
    private suspend fun applyCodeActionEdit(path: Path, edit: WorkspaceEdit) {
        // Only text document edits are written. Resource operations in documentChanges are
        // skipped, and a null documentChanges writes nothing.
        edit.documentChanges?.forEach { change ->
            if (change.isLeft) {
                val textDocumentEdit = change.left
                val file = Path.of(URI(textDocumentEdit.textDocument.uri))
                // In both branches same-line edits are also ordered by character, latest first, so
                // an edit never shifts the columns of one still to be applied.
                if (languageId == "rust") {
                    textDocumentEdit.edits
                        .sortedWith(
                            compareByDescending<TextEdit> { it.range.start.line }
                                .thenByDescending { it.range.start.character }
                        )
                        .forEach { textEdit ->
                            val range = modifyFileContentForRange(textEdit, file)
                            Edit.setText(file, textEdit.newText, range)
                        }
                } else {
                    textDocumentEdit.edits
                        .sortedWith(TextEditCharacterDescendingComparator(TextEditLineDescendingComparator()))
                        .forEach { textEdit ->
                            val range = modifyFileContentForRange(textEdit, file)
                            Edit.setText(file, textEdit.newText, range)
                        }
                }
            }
        }
    }

    /**
     * Helper: Handles code actions that carry a generic [Command] instead of a [WorkspaceEdit].
     *
     * It synchronously executes the command via the server's `workspaceService` and
     * checks for specific application-level errors (e.g., "Bad region selected").
     *
     * @throws IllegalStateException if the command fails due to an unrecoverable error.
     * @see extractCodeAction
     */
    private fun executeCommandForExtract(codeAction: CodeAction, server: LanguageServer) {
        // The command name and arguments from the code action are passed through unchanged.
        val commandParams = ExecuteCommandParams(codeAction.command!!.command, codeAction.command!!.arguments)

        try {
            server.workspaceService.executeCommand(commandParams).get()

            // A rejected region is not reported through the command's result. It is detected from
            // messages the server sent to customClient, matched by this exact text.
            val errorMessage = customClient.errorMessages.lastOrNull { it.contains("Bad region selected for extract method") }
            if (errorMessage != null) {
                throw IllegalStateException("Error: Invalid region selected for extraction. Please try a smaller range or shutting down and re-initializing the LSP server.")
            }

        } catch (e: Exception) {
            // An exception mentioning `_typescript.rename` is only printed, and extraction
            // continues. The file-unchanged check in extractCodeAction still applies afterwards.
            if (e.message?.contains("Unsupported request method: _typescript.rename") == true) {
                println("Warning: Unsupported request method: _typescript.rename. This is expected and does not indicate a failure.")
            } else {
                throw IllegalStateException("Error during command execution: ${e.javaClass.simpleName} - ${e.message}")
            }
        }
    }

    /**
     * Helper: Informs the server about the new text of a Java file by sending
     * a `textDocument/didOpen` notification with the updated content.
     *
     * @see extractCodeAction
     */
    private fun notifyServerAboutFileChange(server: LanguageServer, fileUri: String, newerText: String) {
        // The language id is fixed to "java" and the version to 1, matching how this path is only
        // used for the Java workspace-edit command.
        val textDocumentItem = TextDocumentItem(fileUri, "java", 1, newerText)
        server.textDocumentService.didOpen(DidOpenTextDocumentParams(textDocumentItem))
    }

    /**
     * Helper: Formats the specific range of modified text after an extraction,
     * using the LSP `textDocument/rangeFormatting` request.
     *
     * @param path The path to the file.
     * @param server The [LanguageServer] instance.
     * @param changedRange The [LineRange] identified by [JavaLspEditProcessor.findExtractedJavaFunctionRange] to be formatted.
     * @param applier The [JavaLspEditProcessor] used to apply the formatting edits back to the file.
     * @see extractCodeAction
     */
    private suspend fun formatChangedRange(
        path: Path,
        server: LanguageServer,
        changedRange: JavaLspEditProcessor.LineRange,
        applier: JavaLspEditProcessor
    ) {
        val fileUri = path.toUri().toString()
        val formattingRange = applier.createFormattingRange(changedRange)
        val formattingParams = DocumentRangeFormattingParams(
            TextDocumentIdentifier(fileUri),
            FormattingOptions(4, true), // Default 4 spaces, true for insert spaces
            formattingRange
        )

        // A null formatting answer leaves the file as it is.
        server.textDocumentService.rangeFormatting(formattingParams)?.get()?.let { formattingEdits ->
            val appliedEdits = applier.applyJavaFormattingEdits(path, formattingEdits)
            modifyFile(appliedEdits)
        }
    }

    /**
     * Helper: Builds the `textDocument/definition` parameters for a position in a file.
     * @see getDefinitions
     */
    private fun definitionParams(path: Path, position: Position) =
        DefinitionParams(TextDocumentIdentifier(path.toUri().toString()), position)

    /**
     * Helper: Builds the `textDocument/signatureHelp` parameters for a position in a file.
     * @see getSignatureHelp
     */
    private fun signatureHelpParams(fileUri: String, position: Position) =
        SignatureHelpParams(TextDocumentIdentifier(fileUri), position)

    /**
     * Helper: Builds the `textDocument/completion` parameters for a position in a file.
     * @see getSignatureHelpViaCompletion
     */
    private fun signatureHelpViaCompletionParams(fileUri: String, position: Position) =
        CompletionParams(TextDocumentIdentifier(fileUri), position)

    /**
     * Helper: Builds the `textDocument/rename` parameters for a symbol and its new name.
     * @see renameSymbol
     */
    private fun renameSymbolParams(fileUri: String, position: Position, newName: String) =
        RenameParams(TextDocumentIdentifier(fileUri), position, newName)

    /**
     * Helper: Builds the `textDocument/codeAction` parameters for a range, passing no diagnostics.
     * @see getCodeActions
     */
    private fun codeActionsParams(path: Path, range: Range) =
        CodeActionParams(TextDocumentIdentifier(path.toUri().toString()), range, CodeActionContext(emptyList(), null))

    /**
     * Helper: Creates a [FileEdit] object from the LSP [TextEdit] structure.
     * @see processRenameResult
     */
    private fun createFileEdit(uri: String, edit: TextEdit) =
        FileEdit(
            uri,
            edit.range.start.line,
            edit.range.start.character,
            edit.range.end.line,
            edit.range.end.character,
            edit.newText
        )

    /**
     * A portable data class representing a file edit.
     *
     * This simplifies the complex LSP [TextEdit] payload into primitive types
     * for easy serialization over APIs and application within the client.
     */
    data class FileEdit(
        val uri: String, // File URI
        val startLine: Int, // 0-based line number
        val startCharacter: Int, // 0-based character offset
        val endLine: Int, // 0-based line number
        val endCharacter: Int, // 0-based character offset
        val newText: String // The text to replace the range with
    )
}

fun modifyFileContentForRange(
    textEdit: TextEdit,
    path: Path
): DocumentProvider.DocumentRange {
    val oldContent = path.readText()
    val content = oldContent.lines().toMutableList()

    // Pad the start and end lines with spaces so the edit range lies inside the file content
    val firstLineIndex = textEdit.range.start.line

    // Using <= pads until the line is strictly longer than the column; column 5 on "abc" gives
    // "abc" plus three spaces, length 6. A line index beyond the file throws.
    while (content[firstLineIndex].length <= textEdit.range.start.character) {
        content[firstLineIndex] += " "
    }

    val lastLineIndex = textEdit.range.end.line

    while (content[lastLineIndex].length <= textEdit.range.end.character) {
        content[lastLineIndex] += " "
    }

    // lines() also splits on \r\n, so rejoining with \n turns CRLF files into LF, and such files
    // then count as changed.
    val joinedContent = content.joinToString("\n")

    // Unchanged content is not rewritten.
    if (oldContent == joinedContent) {
        return textEdit.range.toTextRange()
    }

    path.writeText(joinedContent)

    return textEdit.range.toTextRange()
}

private fun Range.toTextRange(): DocumentProvider.DocumentRange {
    return DocumentProvider.DocumentRange(
        start = DocumentProvider.Position(line = this.start.line, column = this.start.character),
        end = DocumentProvider.Position(line = this.end.line, column = this.end.character)
    )
}
