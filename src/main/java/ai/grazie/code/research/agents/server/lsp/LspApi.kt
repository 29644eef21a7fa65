/*
 * Exposes a language server client over HTTP. setup binds eight endpoints, each keyed by
 * languageId, to handlers that resolve the request's file path through FileSystemApi, forward the
 * work to client and map the outcome to a status code. Implementers supply client, logger and
 * languageId. A path that fails to resolve answers 400 with the resolver's message, while an
 * IOException from the client answers 500. Init hands the client the resolved working directory,
 * and Shutdown stops the client before replying.
 */
package ai.grazie.code.research.agents.server.lsp

import ai.grazie.cloud.routing.builder.Pipeline
import ai.grazie.cloud.routing.types.endpoint
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.research.agents.server.FileSystemApi
import ai.grazie.utils.mpp.MPPLogger
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingRoot
import io.ktor.server.routing.routing
import java.io.IOException
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Range

interface LspApi {
  val client: LspClient
  val logger: MPPLogger
  val languageId: String

  fun setup(application: Application): RoutingRoot {
    return application.routing {
      endpoint(LspEndpoints.Init(languageId)).handle { initFunctionHandler() }
      endpoint(LspEndpoints.Shutdown(languageId)).handle { shutdownFunctionHandler() }
      endpoint(LspEndpoints.GoToDefinition(languageId)).handle { request -> goToDefinitionHandler(this, request) }
      endpoint(LspEndpoints.SignatureHelp(languageId)).handle { request -> signatureHelpFunctionHandler(request) }
      endpoint(LspEndpoints.RenameSymbol(languageId)).handle { request -> renameSymbolFunctionHandler(request) }
      // Code actions and both extract refactorings build a fresh handler per request, passing this
      // interface so the handler shares its client and conversion helpers.
      endpoint(LspEndpoints.CodeActions(languageId)).handle { request -> CodeActionsHandler(this@LspApi)(this, request) }
      endpoint(LspEndpoints.ExtractVariable(languageId)).handle { request -> ExtractVariableHandler(this@LspApi)(this, request) }
      endpoint(LspEndpoints.ExtractFunction(languageId)).handle { request -> ExtractFunctionHandler(this@LspApi)(this, request) }
    }
  }

  suspend fun Pipeline<Unit>.shutdownFunctionHandler() {
    client.shutdown()
    call.respond(HttpStatusCode.OK)
  }

  suspend fun Pipeline<Unit>.initFunctionHandler() {
    // The working directory comes from FileSystemApi rather than from the request, so Init takes
    // no parameters; on failure the client is left uninitialised.
    when (val workingDir = FileSystemApi.resolveWorkingDir()) {
      is FileSystemApi.ResolvedPath.Success -> {
        client.init(workingDir.path)
        call.respond(HttpStatusCode.OK)
      }
      is FileSystemApi.ResolvedPath.Error -> {
        logger.error { workingDir.message }
        // The status is set first so that the plain message text sent next goes out as 400 rather
        // than the default 200.
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(workingDir.message)
      }
    }
  }

  suspend fun Pipeline<LspEndpoints.SignatureHelp.Request>.signatureHelpFunctionHandler(
    request: LspEndpoints.SignatureHelp.Request
  ) {
    when (val resolvedPath = FileSystemApi.resolvePath(request.filePath)) {
      is FileSystemApi.ResolvedPath.Error -> {
        logger.error { resolvedPath.message }
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(resolvedPath.message)
      }
      is FileSystemApi.ResolvedPath.Success -> {
        try {
          // The resolved path is made absolute before it is passed to the client.
          val file = resolvedPath.path.toAbsolutePath()
          val signatureHelp = client
            .getSignatureHelp(file, request.position.toLspPosition())

          call.respond(LspEndpoints.SignatureHelp.Response(signatureHelp))
        } catch (e: IOException) {
          logger.error({ "Error occurred while getting a signature help" }, e)
          call.response.status(HttpStatusCode.InternalServerError)
          // When the exception carries no message, the body falls back to "Unknown error".
          call.respond(e.message ?: "Unknown error")
        }
      }
    }
  }

  suspend fun Pipeline<LspEndpoints.RenameSymbol.Request>.renameSymbolFunctionHandler(
    request: LspEndpoints.RenameSymbol.Request
  ) {
    // Only IOException is turned into a 500 response here; path errors are answered before the
    // client is called.
    when (val resolvedPath = FileSystemApi.resolvePath(request.filePath)) {
      is FileSystemApi.ResolvedPath.Error -> {
        logger.error { resolvedPath.message }
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(resolvedPath.message)
      }
      is FileSystemApi.ResolvedPath.Success -> {
        try {
          val file = resolvedPath.path.toAbsolutePath()
          val renameResults = client.renameSymbol(
            file,
            request.position.toLspPosition(),
            request.newName,
          )

          // An empty edit list counts as failure: nothing is written and the caller gets 500 with
          // a fixed message. Otherwise the edits are applied through the client before OK is sent.
          if (renameResults.isNotEmpty()) {
            client.modifyFile(renameResults)
            call.respond(HttpStatusCode.OK)
          } else {
            call.response.status(HttpStatusCode.InternalServerError)
            call.respond("No file edits found")
          }
        } catch (e: IOException) {
          logger.error({ "Error occurred renaming a symbol" }, e)
          call.response.status(HttpStatusCode.InternalServerError)
          call.respond(e.message ?: "Unknown error")
        }
      }
    }
  }

  /**
   * Line and column are copied unchanged at both ends, so a range from 3:5 to 3:9 becomes LSP
   * positions (3,5) and (3,9). Callers must already use the line and column base the language
   * server expects.
   */
  fun DocumentProvider.DocumentRange.toLspRange(): Range {
    return Range(
      Position(start.line, start.column),
      Position(end.line, end.column),
    )
  }

  /**
   * The same unchanged copy, for a single position, feeds both the signature help and rename
   * requests.
   */
  fun DocumentProvider.Position.toLspPosition(): Position {
    return Position(line, column)
  }
}
