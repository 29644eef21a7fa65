/*
 * Lists the entries of a requested directory as paths relative to the shared working directory, or
 * answers 400 with the resolution error when the directory cannot be resolved.
 */
package ai.grazie.code.research.agents.server

import ai.grazie.cloud.routing.builder.Pipeline
import ai.grazie.code.files.jvm.JVMFileSystemProvider
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import kotlin.io.path.relativeTo

internal suspend fun handleListDirectory(pipeline: Pipeline<FileSystemApi.ListDirectory.Request>, request: FileSystemApi.ListDirectory.Request) {
    val resolvedPath = FileSystemApi.resolveDirectory(request.directory)
    when (resolvedPath) {
        is FileSystemApi.ResolvedPath.Success -> {
            val directory = resolvedPath.path.toAbsolutePath()
            // Entries are reported relative to the current working directory
            val contents = JVMFileSystemProvider.Select.list(directory).map {
                // The working directory must already be set, or the !! throws; e.g. working dir /w
                // and entry /w/src/A.kt give "src/A.kt", and an entry /x gives "../x".
                it.toAbsolutePath().relativeTo(FileSystemApi.workingDir!!.toAbsolutePath()).toString()
            }

            pipeline.call.respond(FileSystemApi.ListDirectory.Response(contents))
        }
        is FileSystemApi.ResolvedPath.Error -> {
            // The log message comes from a () -> String object built from the error.
            FileSystemApi.logger.error(ResolvedPathErrorMessage(resolvedPath))
            // The status is set first so the text body that follows goes out as 400.
            pipeline.call.response.status(HttpStatusCode.BadRequest)
            pipeline.call.respond(resolvedPath.message)
        }
    }
}
