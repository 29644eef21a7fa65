/*
 * Answers a request for the class names in one file. It resolves the requested path first. On
 * success it replies with the names read from the absolute file path. On failure it logs the
 * resolution error and returns its message as a 400 response.
 */
package ai.grazie.code.research.agents.server

import ai.grazie.cloud.routing.builder.Pipeline
import ai.grazie.code.research.agents.server.AstApi.GetFileClassesNames.Request
import ai.grazie.code.research.agents.server.AstApi.GetFileClassesNames.Response
import ai.grazie.code.research.agents.server.FileSystemApi.ResolvedPath
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond

internal class ClassesNamesHandler {
    suspend operator fun invoke(pipeline: Pipeline<Request>, request: Request) {
        val resolvedPath = FileSystemApi.resolveFile(request.filePath)
        if (resolvedPath is ResolvedPath.Success) {
            val file = resolvedPath.path.toAbsolutePath()
            val classesNames = getClassesNames(file)
            pipeline.call.respond(Response(classesNames))
        } else if (resolvedPath is ResolvedPath.Error) {
            AstApi.logger.error(ClassesNamesErrorMessage(resolvedPath))
            // The status is set before respond, so the error text goes out with BadRequest rather
            // than the default OK.
            pipeline.call.response.status(HttpStatusCode.BadRequest)
            pipeline.call.respond(resolvedPath.message)
        }
    }
}
