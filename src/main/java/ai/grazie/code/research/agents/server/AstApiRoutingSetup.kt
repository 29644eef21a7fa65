/*
 * Serves five HTTP endpoints that report on a source file's structure: its function names, one
 * function's code, its class names, one class's code, and the functions used by a named function.
 * Each handler first passes the request's filePath to FileSystemApi.resolveFile. On success, it
 * calls a helper with the absolute path and wraps the result in that endpoint's Response type. On
 * a resolver error, it logs the message and sends it back with a 400 status. The handlers share no
 * state, so their order of registration does not affect their results.
 */
package ai.grazie.code.research.agents.server

import ai.grazie.cloud.routing.types.endpoint
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.Routing

/**
 * Being a function of Routing, the object is installed by invoking it on a Routing instance, which
 * registers all five routes in one call.
 */
internal object AstApiRoutingSetup : (Routing) -> Unit {
    override fun invoke(routing: Routing) {
        routing.endpoint(AstApi.GetFileFunctionsNames).handle { body ->
            when (val pathResolveResult = FileSystemApi.resolveFile(body.filePath)) {
                is FileSystemApi.ResolvedPath.Success -> {
                    // toAbsolutePath resolves a relative path against the process's working
                    // directory, so the helpers never see a relative path.
                    val file = pathResolveResult.path.toAbsolutePath()

                    val fileFunctions = getFunctionsNames(file)
                    call.respond(
                        AstApi.GetFileFunctionsNames.Response(fileFunctions)
                    )
                }

                is FileSystemApi.ResolvedPath.Error -> {
                    // The lambda form lets the logger build the message only when error logging is
                    // enabled.
                    AstApi.logger.error({ pathResolveResult.message })
                    // The status must be set before respond, otherwise the plain-text message
                    // would be sent with the default 200 status.
                    call.response.status(HttpStatusCode.BadRequest)
                    call.respond(pathResolveResult.message)
                }
            }
        }

        routing.endpoint(AstApi.GetFileFunctionCode).handle { body ->
            when (val pathResolveResult = FileSystemApi.resolveFile(body.filePath)) {
                is FileSystemApi.ResolvedPath.Success -> {
                    val file = pathResolveResult.path.toAbsolutePath()

                    // A null from getFunctionCode is replaced by an empty string, so the Response
                    // always carries a non-null code.
                    val code = getFunctionCode(file, body.functionName) ?: ""
                    call.respond(
                        AstApi.GetFileFunctionCode.Response(code)
                    )
                }

                is FileSystemApi.ResolvedPath.Error -> {
                    AstApi.logger.error({ pathResolveResult.message })
                    call.response.status(HttpStatusCode.BadRequest)
                    call.respond(pathResolveResult.message)
                }
            }
        }

        routing.endpoint(AstApi.GetFileClassesNames).handle { body ->
            when (val pathResolveResult = FileSystemApi.resolveFile(body.filePath)) {
                is FileSystemApi.ResolvedPath.Success -> {
                    val file = pathResolveResult.path.toAbsolutePath()

                    val fileClasses = getClassesNames(file)

                    call.respond(
                        AstApi.GetFileClassesNames.Response(fileClasses)
                    )
                }

                is FileSystemApi.ResolvedPath.Error -> {
                    AstApi.logger.error({ pathResolveResult.message })
                    call.response.status(HttpStatusCode.BadRequest)
                    call.respond(pathResolveResult.message)
                }
            }
        }

        routing.endpoint(AstApi.GetFileClassCode).handle { body ->
            when (val pathResolveResult = FileSystemApi.resolveFile(body.filePath)) {
                is FileSystemApi.ResolvedPath.Success -> {
                    val file = pathResolveResult.path.toAbsolutePath()

                    // As with functions, a null class lookup is sent as an empty string.
                    val code = getClassCode(file, body.className) ?: ""
                    call.respond(
                        AstApi.GetFileClassCode.Response(code)
                    )
                }

                is FileSystemApi.ResolvedPath.Error -> {
                    AstApi.logger.error({ pathResolveResult.message })
                    call.response.status(HttpStatusCode.BadRequest)
                    call.respond(pathResolveResult.message)
                }
            }
        }

        routing.endpoint(AstApi.GetFunctionsUsedByFunction).handle { body ->
            when (val pathResolveResult = FileSystemApi.resolveFile(body.filePath)) {
                is FileSystemApi.ResolvedPath.Success -> {
                    val file = pathResolveResult.path.toAbsolutePath()

                    // Unlike the code endpoints, this result goes into the Response without a null
                    // fallback.
                    val result = getFunctionsUsedByFunction(file, body.functionName)
                    call.respond(
                        AstApi.GetFunctionsUsedByFunction.Response(result)
                    )
                }

                is FileSystemApi.ResolvedPath.Error -> {
                    // This error branch matches the other four: log the message, then reply 400
                    // with the same text.
                    AstApi.logger.error({ pathResolveResult.message })
                    call.response.status(HttpStatusCode.BadRequest)
                    call.respond(pathResolveResult.message)
                }
            }
        }
    }
}
