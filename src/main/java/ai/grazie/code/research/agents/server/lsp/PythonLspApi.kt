/*
 * Serves Python language-server requests through a client that launches the pylsp process with the
 * "python" language id. It overrides the rename handler: the requested path is resolved first,
 * then the client computes the rename edits, applies them and reports the outcome as an HTTP
 * status.
 */
package ai.grazie.code.research.agents.server.lsp

import ai.grazie.cloud.routing.builder.Pipeline
import ai.grazie.code.research.agents.server.FileSystemApi
import ai.grazie.utils.mpp.LoggerFactory
import ai.grazie.utils.mpp.MPPLogger
import ai.grazie.utils.mpp.create
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import java.io.IOException

object PythonLspApi : LspApi {
    private const val LANGUAGE = "python"

    override val client = LspClient(
        serverCommand = listOf("pylsp"),
        languageId = LANGUAGE
    )

    override val logger: MPPLogger = LoggerFactory.create(PythonLspApi::class)

    override val languageId: String = LANGUAGE

    override suspend fun Pipeline<LspEndpoints.RenameSymbol.Request>.renameSymbolFunctionHandler(request: LspEndpoints.RenameSymbol.Request) {
        // If the path cannot be resolved, the client is never called and the resolver's message is
        // returned with 400.
        when (val resolvedPath = FileSystemApi.resolvePath(request.filePath)) {
            is FileSystemApi.ResolvedPath.Success -> {
                try {
                    val file = resolvedPath.path.toAbsolutePath()
                    val renameResults = client.renameSymbol(file, request.position.toLspPosition(), request.newName)
                    // An empty edit list changes no files and is answered with 500 instead of 200.
                    if (renameResults.isNotEmpty()) {
                        client.modifyFile(renameResults, true)
                        call.respond(HttpStatusCode.OK)
                    } else {
                        // The status is set before the text body is sent, so the plain message
                        // carries 500.
                        call.response.status(HttpStatusCode.InternalServerError)
                        call.respond("No file edits found")
                    }
                } catch (e: IOException) {
                    logger.error({ "RenameSymbol failed" }, e)
                    call.response.status(HttpStatusCode.InternalServerError)
                    call.respond(e.message ?: "Unknown error")
                }
            }
            is FileSystemApi.ResolvedPath.Error -> {
                logger.error { resolvedPath.message }
                call.response.status(HttpStatusCode.BadRequest)
                call.respond(resolvedPath.message)
            }
        }
    }
}
