/*
 * Answers a code-actions request by resolving the file path, asking the language-server client for
 * actions over the request's range, and responding with that list. If the path cannot be resolved,
 * the reply is 400 with the resolver's message. If the client call throws, the error is logged and
 * the reply is 500 with the exception text.
 */
package ai.grazie.code.research.agents.server.lsp

import ai.grazie.cloud.routing.builder.Pipeline
import ai.grazie.code.research.agents.server.FileSystemApi

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond

internal class CodeActionsHandler(private val api: LspApi) {
    suspend operator fun invoke(
        pipeline: Pipeline<LspEndpoints.CodeActions.Request>,
        request: LspEndpoints.CodeActions.Request
    ) {
        when (val resolvedPath = FileSystemApi.resolvePath(request.filePath)) {
            is FileSystemApi.ResolvedPath.Success -> {
                // Only the client call and the success reply are inside the try, because path
                // failures are handled by the Error branch.
                try {
                    val file = resolvedPath.path.toAbsolutePath()
                    // toLspRange needs api as its receiver scope, so the range conversion runs
                    // inside with(api).
                    val codeActions = api.client.getCodeActions(file, with(api) { request.range.toLspRange() })

                    pipeline.call.respond(LspEndpoints.CodeActions.Response(codeActions))
                } catch (error: Exception) {
                    api.logger.error({ "Code actions failed" }, error)

                    // The status is set before respond so the error text goes out under 500.
                    pipeline.call.response.status(HttpStatusCode.InternalServerError)
                    // An exception with a null message still gets a non-empty body.
                    pipeline.call.respond(error.message ?: "Unknown error")
                }
            }

            is FileSystemApi.ResolvedPath.Error -> {
                api.logger.error { resolvedPath.message }
                pipeline.call.response.status(HttpStatusCode.BadRequest)
                pipeline.call.respond(resolvedPath.message)
            }
        }
    }
}
