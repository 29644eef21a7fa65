/*
 * Connects the TypeScript language server, started as a stdio subprocess, to a request pipeline.
 * The object gives LspApi a shared client, logger and language id. Its init handler first resolves
 * the working directory. On success it builds rename capabilities and tsserver options, passes
 * them with the path to the client, and answers 200 OK. On failure it logs the message and returns
 * it with status 400.
 */
package ai.grazie.code.research.agents.server.lsp

import ai.grazie.cloud.routing.builder.Pipeline
import ai.grazie.code.research.agents.server.FileSystemApi
import ai.grazie.utils.mpp.LoggerFactory
import ai.grazie.utils.mpp.MPPLogger
import ai.grazie.utils.mpp.create
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import org.eclipse.lsp4j.InitializeParams
import org.eclipse.lsp4j.RenameCapabilities

/**
 * API for interacting with a TypeScript Language Server via LSP.
 */
object TypeScriptLspApi : LspApi {

    /**
     * One constant feeds both the client and languageId, so the two always match.
     */
    private const val LANGUAGE_ID = "typescript"

    /**
     * Created once with the object and shared by every call.
     */
    override val client: LspClient = LspClient(
        listOf("typescript-language-server", "--stdio"),
        LANGUAGE_ID
    )

    override val logger: MPPLogger = LoggerFactory.create(TypeScriptLspApi::class)
    override val languageId: String = LANGUAGE_ID

    /**
     * Implement language-specific initialization parameters.
     */
    override suspend fun Pipeline<Unit>.initFunctionHandler() {
        val workingDir = FileSystemApi.resolveWorkingDir()

        when (workingDir) {
            is FileSystemApi.ResolvedPath.Success -> {
                // Create capabilities object programmatically
                val renameCapabilities = RenameCapabilities().apply {
                    dynamicRegistration = true
                    prepareSupport = true
                }

                // Create params object programmatically
                val params = InitializeParams().apply {
                    // These options go to the server's tsserver settings: normal log verbosity,
                    // with tracing off.
                    initializationOptions = mapOf("tsserver" to mapOf("logVerbosity" to "normal", "trace" to "off"))
                }

                client.init(workingDir.path, renameCapabilities, params)
                call.respond(HttpStatusCode.OK)
            }

            is FileSystemApi.ResolvedPath.Error -> {
                logger.error({ workingDir.message })
                // The status is set before respond, so the error text goes out with 400.
                call.response.status(HttpStatusCode.BadRequest)
                call.respond(workingDir.message)
            }
        }
    }
}
