/*
 * Handles a create-directory request by resolving the parent directory and rejecting names that
 * would lead outside it. It then creates the directory through JVMFileSystemProvider.Write.create
 * and replies 200, 400 or 500.
 */
package ai.grazie.code.research.agents.server

import ai.grazie.cloud.routing.builder.Pipeline
import ai.grazie.code.files.jvm.JVMFileSystemProvider
import ai.grazie.code.files.model.FileMetadata
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import java.io.IOException

internal suspend fun Pipeline<FileSystemApi.CreateDirectory.Request>.handleCreateDirectory(request: FileSystemApi.CreateDirectory.Request) {
    when (val resolvedPath = FileSystemApi.resolveDirectory(request.parentDirectory)) {
        is FileSystemApi.ResolvedPath.Success -> {
            val parent = resolvedPath.path.toAbsolutePath().normalize()
            val target = parent.resolve(request.name).normalize()
            // Path.startsWith compares whole name elements. With parent /a/b, the name ../c gives
            // /a/c and is rejected, and so is an absolute name. A name of . normalizes to parent
            // itself and passes.
            if (!target.startsWith(parent)) {
                call.response.status(HttpStatusCode.BadRequest)
                call.respond("Invalid name: ${request.name}")
                return
            }
            try {
                // The relative path passed here is built from the normalized target, so any ..
                // segments are already resolved.
                JVMFileSystemProvider.Write.create(
                    parent,
                    parent.relativize(target).toString(),
                    FileMetadata.FileType.Directory,
                )
                call.respond(HttpStatusCode.OK)
            } catch (e: IOException) {
                call.response.status(HttpStatusCode.InternalServerError)
                call.respond(e.message ?: "Unknown error")
            }
        }

        is FileSystemApi.ResolvedPath.Error -> {
            // A resolution error is logged before the 400 reply.
            FileSystemApi.logger.error({ resolvedPath.message })
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(resolvedPath.message)
        }
    }
}
