/*
 * Runs the HTTP handlers that start, query and stop a Java language server through an LspClient.
 * Init resolves the working directory, builds the launch command with it as the data directory,
 * then replaces the client with one built from that command and initializes it. Signature help
 * resolves a request path and asks the client. Shutdown stops the client and deletes two workspace
 * directories. The object keeps the command and client as shared mutable state, so init must run
 * before the other handlers can reach a live server.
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
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import org.eclipse.lsp4j.InitializeParams
import org.eclipse.lsp4j.RenameCapabilities

// Language Server Protocol API for Java
// Deletes JDTLS metadata during shutdown

object JavaLspApi : LspApi {

    /**
     * Starts empty, and only setCommand fills it.
     */
    private var command = listOf<String>()

    /**
     * Declared var so init can swap in a client built from the filled command.
     */
    override var client: LspClient = LspClient(command, LANGUAGE_ID)

    override val logger: MPPLogger = LoggerFactory.create(JavaLspApi::class)

    override val languageId = LANGUAGE_ID

    private const val LANGUAGE_ID = "java"

    private val userHome = System.getProperty("user.home")

    override suspend fun Pipeline<Unit>.initFunctionHandler() {
        // On a resolution error the handler answers 400 with the message and returns before the
        // client is touched.
        val workingDir = FileSystemApi.resolveWorkingDir().let { result ->
            when (result) {
                is FileSystemApi.ResolvedPath.Error -> {
                    logger.error { result.message }
                    call.response.status(HttpStatusCode.BadRequest)
                    call.respond(result.message)
                    return
                }
                is FileSystemApi.ResolvedPath.Success -> result.path
            }
        }

        // This must run before the new LspClient is built, because the client takes the command
        // list when it is constructed.
        setCommand(workingDir.toString())

        val renameCapabilities = RenameCapabilities()
        val params = InitializeParams()
        val initOptions = mapOf("workspaceFolders" to listOf(workingDir.toString()))
        // Rebuilt on every init because the command now holds this working directory; the client
        // built at object creation used the empty command list. A server the old client still
        // runs is shut down first.
        client.shutdown()
        client = LspClient(command, LANGUAGE_ID)
        client.init(workingDir, renameCapabilities, params)

        call.respond(HttpStatusCode.OK)
    }

    override suspend fun Pipeline<Unit>.shutdownFunctionHandler() {
        // The server is stopped before its directories are removed, so the deletes do not race a
        // running process.
        client.shutdown()

        // Clean up temporary directories
        val directoriesToDelete = listOf(".metadata", "jdt.ls-java-project")
        // A name that fails to resolve yields null through the safe cast and is skipped without
        // notice, and the handler still answers OK.
        directoriesToDelete.forEach { relativePath ->
            val absolutePath = FileSystemApi.resolvePath(relativePath).let { result ->
                (result as? FileSystemApi.ResolvedPath.Success)?.path?.toAbsolutePath()
            }

            absolutePath?.let {
                deleteDirectoryIfExists(it)
            }
        }

        call.respond(HttpStatusCode.OK)
    }

    override suspend fun Pipeline<LspEndpoints.SignatureHelp.Request>.signatureHelpFunctionHandler(
        request: LspEndpoints.SignatureHelp.Request,
    ) {
        // Uses the same 400 path as init when the file path does not resolve.
        val resolvedFilePath = FileSystemApi.resolvePath(request.filePath).let { result ->
            when (result) {
                is FileSystemApi.ResolvedPath.Error -> {
                    logger.error { result.message }
                    call.response.status(HttpStatusCode.BadRequest)
                    call.respond(result.message)
                    return
                }
                is FileSystemApi.ResolvedPath.Success -> result.path
            }
        }

        // Only IOException is turned into a 500 with its message; any other exception leaves this
        // handler uncaught.
        try {
            val help = client.getSignatureHelpViaCompletion(resolvedFilePath.toAbsolutePath(), request.position.toLspPosition())
            call.respond(LspEndpoints.SignatureHelp.Response(help))
        } catch (e: IOException) {
            logger.error({ "SignatureHelp failed" }, e)
            call.response.status(HttpStatusCode.InternalServerError)
            call.respond(e.message ?: "Unknown error")
        }
    }

    /**
     * The arguments start JDT LS through the Equinox launcher jar and config under userHome/jdtls.
     * The heap runs from 1 to 2 GB, and projectPath is passed as the -data workspace directory.
     */
    private fun setCommand(projectPath: String) {
        command = listOf(
            "java",
            "-Declipse.application=org.eclipse.jdt.ls.core.id1",
            "-Dosgi.bundles.defaultStartLevel=4",
            "-Declipse.product=org.eclipse.jdt.ls.core.product",
            "-Dlog.protocol=true",
            "-Dlog.level=ALL",
            "-Xms1g",
            "-Xmx2g",
            "-jar",
            "$userHome/jdtls/plugins/org.eclipse.equinox.launcher_1.6.900.v20240613-2009.jar",
            "-configuration",
            "$userHome/jdtls/config_mac",
            "-data",
            projectPath
        )
    }

    /**
     * Files are deleted as they are visited, and each directory is deleted in postVisitDirectory
     * once its contents are gone. For example, with a/b.txt, b.txt goes first and then a. Failures
     * are logged and printed, not rethrown, and a missing path is only logged.
     */
    private fun deleteDirectoryIfExists(path: Path) {
        if (Files.exists(path)) try {
            Files.walkFileTree(path, object : SimpleFileVisitor<Path>() {
                override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                    Files.deleteIfExists(file)
                    return FileVisitResult.CONTINUE
                }

                override fun postVisitDirectory(dir: Path, exc: IOException?): FileVisitResult {
                    Files.deleteIfExists(dir)
                    return FileVisitResult.CONTINUE
                }
            })
        } catch (e: Exception) {
            logger.error { "Failed to delete directory: $path" }
            e.printStackTrace()
        } else {
            logger.error { "Directory does not exist: $path" }
        }
    }

}
