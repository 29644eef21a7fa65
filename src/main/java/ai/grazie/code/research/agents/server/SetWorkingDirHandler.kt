/*
 * Replaces the shared working directory that the other handlers read, creating it when missing,
 * then answers 200, or 500 with the I/O error text.
 */
package ai.grazie.code.research.agents.server

import ai.grazie.cloud.routing.builder.Pipeline
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import java.io.IOException
import java.nio.file.Paths
import kotlin.io.path.createDirectories
import kotlin.io.path.exists

internal suspend fun handleSetWorkingDir(pipeline: Pipeline<FileSystemApi.SetWorkingDir.Request>, request: FileSystemApi.SetWorkingDir.Request) {
    try {
        // normalize drops . and .. segments, e.g. a/./b/../c becomes a/c; relative input stays
        // relative.
        val newWorkingDir = Paths.get(request.workingDir).normalize()
        if (!newWorkingDir.exists()) {
            newWorkingDir.createDirectories()
        }
        // Assigned only after creation succeeds, so a failed request keeps the previous directory.
        FileSystemApi.workingDir = newWorkingDir
        pipeline.call.respond(HttpStatusCode.OK)
    } catch (e: IOException) {
        pipeline.call.response.status(HttpStatusCode.InternalServerError)
        pipeline.call.respond(e.message ?: "Unknown error")
    }
}
