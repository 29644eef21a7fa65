/*
 * Registers the file-system endpoints on a Ktor Routing, handing most requests to separate handler
 * functions. Only the delete endpoint is handled inline. It resolves the parent directory, rejects
 * names that resolve outside that directory or to the directory itself, and deletes through
 * JVMFileSystemProvider. Resolution failures get a 400 response and I/O failures get a 500, each
 * with a message body.
 */
package ai.grazie.code.research.agents.server

import ai.grazie.cloud.routing.types.endpoint
import ai.grazie.code.files.jvm.JVMFileSystemProvider
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.Routing
import java.io.IOException

/**
 * Because the object is itself a function of Routing, it can be passed wherever a routing
 * configuration lambda is expected.
 */
internal object FileSystemApiRoutes : (Routing) -> Unit {
    override fun invoke(routing: Routing) {
        with(routing) {
            endpoint(FileSystemApi.GetWorkingDir).handle { handleGetWorkingDir(this) }

            endpoint(FileSystemApi.SetWorkingDir).handle { handleSetWorkingDir(this, it) }

            endpoint(FileSystemApi.ListDirectory).handle { handleListDirectory(this, it) }

            endpoint(FileSystemApi.CreateDirectory).handle { handleCreateDirectory(it) }

            endpoint(FileSystemApi.CreateFile).handle { handleCreateFile(it) }

            endpoint(FileSystemApi.DeleteFile).handle(handler@ { request ->
                val parentDirectory = when (val resolvedPath = FileSystemApi.resolveDirectory(request.parentDirectory)) {
                    is FileSystemApi.ResolvedPath.Success ->
                        resolvedPath.path

                    is FileSystemApi.ResolvedPath.Error -> {
                        FileSystemApi.logger.error { resolvedPath.message }
                        call.response.status(HttpStatusCode.BadRequest)
                        call.respond(resolvedPath.message)
                        return@handler
                    }
                }

                // Both paths are made absolute and normalized before comparing, so ".." segments
                // are already collapsed; with base /data, a name "../etc" becomes /etc and fails
                // the check below.
                val baseDirectory = parentDirectory.toAbsolutePath().normalize()
                val targetPath = baseDirectory.resolve(request.name).normalize()
                // Path.startsWith compares whole name components, so /data2 does not count as
                // inside /data. Names such as "." normalize to the base itself and are rejected,
                // which keeps the parent directory from being deleted.
                if (targetPath == baseDirectory || !targetPath.startsWith(baseDirectory)) {
                    val message = "File name must refer to an entry inside the parent directory: ${request.name}"
                    FileSystemApi.logger.error { message }
                    call.response.status(HttpStatusCode.BadRequest)
                    call.respond(message)
                    return@handler
                }

                try {
                    // The checked, normalized target is passed on rather than the raw name, so the
                    // OS never resolves a ".." after a symlinked directory outside the parent.
                    JVMFileSystemProvider.Write.delete(baseDirectory, baseDirectory.relativize(targetPath).toString())
                    call.respond(HttpStatusCode.OK)
                } catch (e: IOException) {
                    // Only IOException is turned into a 500 response; any other exception
                    // propagates out of the handler.
                    call.response.status(HttpStatusCode.InternalServerError)
                    call.respond(e.message ?: "Unknown error")
                    return@handler
                }
            })
        }
    }
}
