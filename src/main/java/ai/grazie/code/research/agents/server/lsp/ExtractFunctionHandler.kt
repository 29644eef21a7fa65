/*
 * Handles a request to extract a file range into a new named function through the language server
 * client. It replies 200 on success, 500 with the exception text on failure, or 400 when the path
 * cannot be resolved.
 */
package ai.grazie.code.research.agents.server.lsp

import ai.grazie.cloud.routing.builder.Pipeline
import ai.grazie.code.research.agents.server.FileSystemApi
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond

class ExtractFunctionHandler(
    private val lspApi: LspApi
) : suspend (Pipeline<LspEndpoints.ExtractFunction.Request>, LspEndpoints.ExtractFunction.Request) -> Unit {

    override suspend fun invoke(
        pipeline: Pipeline<LspEndpoints.ExtractFunction.Request>,
        request: LspEndpoints.ExtractFunction.Request
    ) {

        // A path that fails to resolve never reaches the language server, and its message goes
        // back as the 400 body.
        when(val result = FileSystemApi.resolvePath(request.filePath)) {
            is FileSystemApi.ResolvedPath.Success -> {
                try {
                    val path = result.path.toAbsolutePath()
                    lspApi.client.extractCodeAction(
                        path = path,
                        range = with(lspApi) { request.range.toLspRange() },
                        newName = request.newName
                    )
                    // The reply is the status alone, with no body.
                    pipeline.call.respond(HttpStatusCode.OK)
                } catch (ex: Exception) {
                    lspApi.logger.error({ "ExtractFunction failed" }, ex)
                    // The status is set before respond so the text body goes out as 500 rather
                    // than the default 200.
                    pipeline.call.response.status(HttpStatusCode.InternalServerError)
                    pipeline.call.respond(ex.message ?: "Unknown error")
                }
            }
            is FileSystemApi.ResolvedPath.Error -> {
                lspApi.logger.error { "Failed to resolve path: ${result.message}" }
                pipeline.call.response.status(HttpStatusCode.BadRequest)
                pipeline.call.respond(result.message)
            }
        }
    }
}
