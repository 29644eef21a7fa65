/*
 * Answers a request for the function names in one file. It resolves the requested path and, on
 * success, replies with the names read from the absolute file. On failure it logs the error and
 * replies with its message.
 */
package ai.grazie.code.research.agents.server

import ai.grazie.cloud.routing.builder.Pipeline
import ai.grazie.code.research.agents.server.AstApi.GetFileFunctionsNames.Request
import ai.grazie.code.research.agents.server.AstApi.GetFileFunctionsNames.Response
import ai.grazie.code.research.agents.server.FileSystemApi.ResolvedPath
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond

internal class FunctionsNamesHandler {
    suspend operator fun invoke(pipeline: Pipeline<Request>, request: Request) {
        val resolvedPath = FileSystemApi.resolveFile(request.filePath)
        if (resolvedPath is ResolvedPath.Success) {
            val file = resolvedPath.path.toAbsolutePath()
            val functionsNames = getFunctionsNames(file)
            pipeline.call.respond(Response(functionsNames))
        } else if (resolvedPath is ResolvedPath.Error) {
            AstApi.logger.error(FunctionsNamesErrorMessage(resolvedPath))
            // Setting the status first makes the following respond send the error text with 400
            // instead of the default 200.
            pipeline.call.response.status(HttpStatusCode.BadRequest)
            pipeline.call.respond(resolvedPath.message)
        }
    }
}
