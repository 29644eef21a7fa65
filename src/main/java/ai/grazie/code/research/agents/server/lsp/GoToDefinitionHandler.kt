/*
 * Serves a go-to-definition request by resolving the requested path, asking the LSP client for
 * definitions at the converted position, and responding with them. A path that fails to resolve is
 * logged and answered with 400 and its error text, while an IOException from the client is logged
 * and answered with 500.
 */
package ai.grazie.code.research.agents.server.lsp

import ai.grazie.cloud.routing.builder.Pipeline
import ai.grazie.code.research.agents.server.FileSystemApi
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import java.io.IOException

suspend fun LspApi.goToDefinitionHandler(
    pipeline: Pipeline<LspEndpoints.GoToDefinition.Request>,
    request: LspEndpoints.GoToDefinition.Request
) = when (val resolvedPath = FileSystemApi.resolvePath(request.filePath)) {
    is FileSystemApi.ResolvedPath.Success -> try {
        val file = resolvedPath.path.toAbsolutePath()
        val definitions = client.getDefinitions(file, request.position.toLspPosition())
        pipeline.call.respond(LspEndpoints.GoToDefinition.Response(definitions))
    } catch (e: IOException) {
        logger.error({ "GoToDefinition failed" }, e)
        // The status is set before respond so the error body is sent with it.
        pipeline.call.response.status(HttpStatusCode.InternalServerError)
        // Falls back to a fixed text when the exception carries no message.
        pipeline.call.respond(e.message ?: "Unknown error")
    }

    is FileSystemApi.ResolvedPath.Error -> {
        logger.error { resolvedPath.message }
        pipeline.call.response.status(HttpStatusCode.BadRequest)
        pipeline.call.respond(resolvedPath.message)
    }
}
