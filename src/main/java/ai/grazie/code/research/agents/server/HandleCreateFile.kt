/*
 * Handles a create-file request the same way as directory creation: it resolves the parent,
 * rejects names that normalize outside it, creates a regular file and replies 200, 400 or 500.
 */
package ai.grazie.code.research.agents.server

import ai.grazie.cloud.routing.builder.Pipeline
import ai.grazie.code.files.jvm.JVMFileSystemProvider
import ai.grazie.code.files.model.FileMetadata
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import java.io.IOException

internal suspend fun Pipeline<FileSystemApi.CreateFile.Request>.handleCreateFile(request: FileSystemApi.CreateFile.Request) {
    when (val resolvedPath = FileSystemApi.resolveDirectory(request.parentDirectory)) {
        is FileSystemApi.ResolvedPath.Success -> {
            val parent = resolvedPath.path.toAbsolutePath().normalize()
            val target = parent.resolve(request.name).normalize()
            // A name such as ../x, or an absolute name, fails this check because the normalized
            // target no longer starts with the parent's name elements.
            if (!target.startsWith(parent)) {
                call.response.status(HttpStatusCode.BadRequest)
                call.respond("Invalid name: ${request.name}")
                return
            }
            try {
                JVMFileSystemProvider.Write.create(
                    parent,
                    parent.relativize(target).toString(),
                    FileMetadata.FileType.File,
                )
                call.respond(HttpStatusCode.OK)
            } catch (e: IOException) {
                // An IOException from creation becomes a 500 with its message, or a fixed text
                // when the message is null. Other exceptions are not caught here.
                call.response.status(HttpStatusCode.InternalServerError)
                call.respond(e.message ?: "Unknown error")
            }
        }

        is FileSystemApi.ResolvedPath.Error -> {
            // Unlike the directory handler, this branch replies without logging the error.
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(resolvedPath.message)
        }
    }
}
