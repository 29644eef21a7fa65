/*
 * Runs an extract-variable refactoring by resolving the file path, asking the client to extract
 * the converted range under request.newName, and replying with 200 and no payload. Path failures
 * reply 400 with the resolver's message. Exceptions from the client are logged and reply 500 with
 * their message.
 */
package ai.grazie.code.research.agents.server.lsp

import ai.grazie.cloud.routing.builder.Pipeline
import ai.grazie.code.research.agents.server.FileSystemApi

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond

internal class ExtractVariableHandler(private val api: LspApi) {
    suspend operator fun invoke(
        pipeline: Pipeline<LspEndpoints.ExtractVariable.Request>,
        request: LspEndpoints.ExtractVariable.Request
    ) {
        when (val resolvedPath = FileSystemApi.resolvePath(request.filePath)) {
            is FileSystemApi.ResolvedPath.Success -> {
                try {
                    val file = resolvedPath.path.toAbsolutePath()
                    // Nothing returned by the client is forwarded; success is reported by status
                    // alone.
                    api.client.extractCodeAction(file, with(api) { request.range.toLspRange() }, request.newName, true)

                    pipeline.call.respond(HttpStatusCode.OK)
                } catch (error: Exception) {
                    // The log message is passed as a function object that always yields the same
                    // text.
                    api.logger.error(ExtractVariableFailedMessage, error)

                    pipeline.call.response.status(HttpStatusCode.InternalServerError)
                    pipeline.call.respond(error.message ?: "Unknown error")
                }
            }

            is FileSystemApi.ResolvedPath.Error -> {
                // The wrapper is built only in the Error branch, so its cast to Error holds.
                api.logger.error(ExtractVariableResolvedPathMessage(resolvedPath))

                // The status is set before respond so the message body is sent as 400.
                pipeline.call.response.status(HttpStatusCode.BadRequest)
                pipeline.call.respond(resolvedPath.message)
            }
        }
    }
}
