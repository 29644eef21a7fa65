/*
 * Serves two POST routes, one returning a file's full text and one writing text into a file,
 * optionally over a range. Each handler first passes the client path to FileSystemApi.resolveFile
 * and only touches the file on a Success result. An Error result is logged and answered with 400
 * and the resolver's message. The TypedApi objects supply each route's path, HTTP method and
 * request and response types to endpoint.
 */
package ai.grazie.code.research.agents.server

import ai.grazie.cloud.routing.types.endpoint
import ai.grazie.code.files.jvm.JVMDocumentProvider
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.Documents
import ai.grazie.model.cloud.HttpMethod
import ai.grazie.model.cloud.TypeInfo
import ai.grazie.model.cloud.TypedApi
import ai.grazie.utils.mpp.LoggerFactory
import ai.grazie.utils.mpp.MPPLogger
import ai.grazie.utils.mpp.create
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingRoot
import io.ktor.server.routing.routing
import java.io.IOException
import kotlinx.serialization.Serializable
import kotlin.reflect.typeOf

object DocumentApi {
    fun setup(application: Application): RoutingRoot = application.routing {
        endpoint(GetFileText).handle { request ->
            val resolvedPath = FileSystemApi.resolveFile(request.filePath)
            if (resolvedPath is FileSystemApi.ResolvedPath.Success) {
                try {
                    // The resolved path is made absolute before it reaches the document provider.
                    val file = resolvedPath.path.toAbsolutePath()
                    val documentText = Documents.textByPath(JVMDocumentProvider, file)
                    // A null text counts as a client-side problem (400), while an IOException
                    // thrown while reading counts as a server failure (500).
                    if (documentText == null) {
                        // The status is set before respond so that the plain string body goes out
                        // with 400 rather than the default status.
                        call.response.status(HttpStatusCode.BadRequest)
                        call.respond("File can not be read")
                    } else {
                        call.respond(GetFileText.Response(documentText))
                    }
                } catch (e: IOException) {
                    logger.error({ "GetFileText failed" }, e)
                    call.response.status(HttpStatusCode.InternalServerError)
                    // An exception may carry no message, so a fixed fallback text keeps the body
                    // non-null.
                    call.respond(e.message ?: "Unknown error")
                }
            }
            // Success and Error are tested separately rather than with else, so only these two
            // result types produce a response in this handler.
            if (resolvedPath is FileSystemApi.ResolvedPath.Error) {
                logger.error({ resolvedPath.message })
                call.response.status(HttpStatusCode.BadRequest)
                call.respond(resolvedPath.message)
            }
        }


        endpoint(SetFileText).handle { request ->
            val resolvedPath = FileSystemApi.resolveFile(request.filePath)
            if (resolvedPath is FileSystemApi.ResolvedPath.Success) {
                try {
                    val file = resolvedPath.path.toAbsolutePath()
                    // The range is optional and defaults to null in Request, and it is passed to
                    // setText unchanged.
                    JVMDocumentProvider.Edit.setText(file, request.text, request.range)
                    call.respond(HttpStatusCode.OK)
                } catch (e: Exception) {
                    logger.error({ "SetFileText failed" }, e)
                    call.response.status(HttpStatusCode.InternalServerError)
                    call.respond(e.message ?: "Unknown error")
                }
            }
            if (resolvedPath is FileSystemApi.ResolvedPath.Error) {
                logger.error({ resolvedPath.message })
                call.response.status(HttpStatusCode.BadRequest)
                call.respond(resolvedPath.message)
            }
        }
    }

    object GetFileText : TypedApi<GetFileText.Request, GetFileText.Response> {
        override val requestType: TypeInfo<Request> = TypeInfo(typeOf<Request>(), Request::class)
        override val responseType: TypeInfo<Response> = TypeInfo(typeOf<Response>(), Response::class)
        override val httpMethod = HttpMethod.Post
        override val path = "/document/get-file-text"

        @Serializable
        data class Request(val filePath: String)

        @Serializable
        data class Response(val text: String)
    }

    /**
     * Unit as the response type matches the bare OK status sent on success.
     */
    object SetFileText : TypedApi<SetFileText.Request, Unit> {
        override val requestType: TypeInfo<Request> = TypeInfo(typeOf<Request>(), Request::class)
        override val responseType: TypeInfo<Unit> = TypeInfo(typeOf<Unit>(), Unit::class)
        override val httpMethod = HttpMethod.Post
        override val path = "/document/set-file-text"

        @Serializable
        data class Request(val filePath: String, val text: String, val range: DocumentProvider.DocumentRange? = null)
    }


    /**
     * Both handlers share this logger.
     */
    private val logger: MPPLogger = LoggerFactory.create(DocumentApi::class)
}
