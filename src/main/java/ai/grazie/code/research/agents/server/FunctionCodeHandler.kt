/*
 * Returns the source text of one named function in a file. It resolves the requested path, then
 * looks the function up in the absolute file. On a resolution failure it logs the error and
 * answers BadRequest with its message.
 */
package ai.grazie.code.research.agents.server

import ai.grazie.cloud.routing.builder.Pipeline
import ai.grazie.code.research.agents.server.AstApi.GetFileFunctionCode.Request
import ai.grazie.code.research.agents.server.AstApi.GetFileFunctionCode.Response
import ai.grazie.code.research.agents.server.FileSystemApi.ResolvedPath
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond

internal class FunctionCodeHandler {
    suspend operator fun invoke(pipeline: Pipeline<Request>, request: Request) {
        val resolvedPath = FileSystemApi.resolveFile(request.filePath)
        if (resolvedPath is ResolvedPath.Success) {
            val file = resolvedPath.path.toAbsolutePath()
            val functionName = request.functionName
            // A function not found in the file yields an empty string instead of an error, so the
            // caller still gets a normal response.
            val functionCode: String = getFunctionCode(file, functionName) ?: ""
            pipeline.call.respond(Response(functionCode))
        } else if (resolvedPath is ResolvedPath.Error) {
            AstApi.logger.error(FunctionCodeErrorMessage(resolvedPath))
            pipeline.call.response.status(HttpStatusCode.BadRequest)
            pipeline.call.respond(resolvedPath.message)
        }
    }
}
