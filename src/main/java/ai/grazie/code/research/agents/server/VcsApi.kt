/*
 * Describes a git-over-HTTP surface as a set of typed endpoint descriptors and mounts their routes
 * on a Ktor application. Each nested object fixes one endpoint's path, HTTP method and the type
 * information for its request and response. The descriptors carry no behaviour. Every one of them
 * answers with the same Response shape, so clients read one success flag and one text payload
 * whatever operation they call. setup is the entry point: it opens the application's routing block
 * and hands the routing root to VcsApiRoutes, which uses the shared gitProvider.
 */
package ai.grazie.code.research.agents.server

import ai.grazie.model.cloud.HttpMethod
import ai.grazie.model.cloud.TypeInfo
import ai.grazie.model.cloud.TypedApi
import ai.grazie.model.cloud.UnitTypedApi
import io.ktor.server.application.Application
import io.ktor.server.routing.RoutingRoot
import io.ktor.server.routing.routing
import kotlinx.serialization.Serializable
import kotlin.reflect.typeOf

object VcsApi {

    /**
     * This is a UnitTypedApi rather than a TypedApi, so it declares no request type, and it is the
     * only descriptor here that uses GET with no body.
     */
    object GitStatus : UnitTypedApi<Response> {
        /**
         * typeOf keeps the full KType, including generics and nullability, alongside the KClass,
         * so the response can be serialized without relying on erased class information.
         */
        override val responseType: TypeInfo<Response> = TypeInfo(typeOf<Response>(), Response::class)
        override val httpMethod: HttpMethod = HttpMethod.Get
        override val path: String = "/vcs/git-status"
    }

    object GitLog : TypedApi<GitLog.Request, Response> {

        @Serializable
        data class Request(val limit: Int)

        override val requestType: TypeInfo<Request> = TypeInfo(typeOf<Request>(), Request::class)
        override val responseType: TypeInfo<Response> = TypeInfo(typeOf<Response>(), Response::class)
        /**
         * POST is used because the request is sent as a body rather than as path or query
         * parameters.
         */
        override val httpMethod: HttpMethod = HttpMethod.Post
        override val path: String = "/vcs/git-log"
    }

    object GitAdd : TypedApi<GitAdd.Request, Response> {

        @Serializable
        data class Request(val fileNames: List<String>)

        override val requestType: TypeInfo<Request> = TypeInfo(typeOf<Request>(), Request::class)
        override val responseType: TypeInfo<Response> = TypeInfo(typeOf<Response>(), Response::class)
        override val httpMethod: HttpMethod = HttpMethod.Post
        override val path: String = "/vcs/git-add"
    }

    object GitRm : TypedApi<GitRm.Request, Response> {

        @Serializable
        data class Request(val fileNames: List<String>)

        override val requestType: TypeInfo<Request> = TypeInfo(typeOf<Request>(), Request::class)
        override val responseType: TypeInfo<Response> = TypeInfo(typeOf<Response>(), Response::class)
        override val httpMethod: HttpMethod = HttpMethod.Post
        override val path: String = "/vcs/git-rm"
    }

    object GitCommit : TypedApi<GitCommit.Request, Response> {

        @Serializable
        data class Request(val commitMessage: String)

        override val requestType: TypeInfo<Request> = TypeInfo(typeOf<Request>(), Request::class)
        override val responseType: TypeInfo<Response> = TypeInfo(typeOf<Response>(), Response::class)
        override val httpMethod: HttpMethod = HttpMethod.Post
        override val path: String = "/vcs/git-commit"
    }

    object GitReset : TypedApi<GitReset.Request, Response> {

        @Serializable
        data class Request(val commitsCount: Int)

        override val requestType: TypeInfo<Request> = TypeInfo(typeOf<Request>(), Request::class)
        override val responseType: TypeInfo<Response> = TypeInfo(typeOf<Response>(), Response::class)
        override val httpMethod: HttpMethod = HttpMethod.Post
        override val path: String = "/vcs/git-reset"
    }

    object GitBranch : TypedApi<GitBranch.Request, Response> {

        @Serializable
        data class Request(val branchName: String)

        override val requestType: TypeInfo<Request> = TypeInfo(typeOf<Request>(), Request::class)
        override val responseType: TypeInfo<Response> = TypeInfo(typeOf<Response>(), Response::class)
        override val httpMethod: HttpMethod = HttpMethod.Post
        override val path: String = "/vcs/git-branch"
    }

    object GitCheckout : TypedApi<GitCheckout.Request, Response> {

        @Serializable
        data class Request(val branchName: String)

        override val requestType: TypeInfo<Request> = TypeInfo(typeOf<Request>(), Request::class)
        override val responseType: TypeInfo<Response> = TypeInfo(typeOf<Response>(), Response::class)
        override val httpMethod: HttpMethod = HttpMethod.Post
        override val path: String = "/vcs/git-checkout"
    }

    /**
     * This single class is shared by every descriptor above. isSuccessful tells the caller whether
     * the operation worked, and output holds the accompanying text.
     */
    @Serializable
    data class Response(
        val isSuccessful: Boolean,
        val output: String
    )

    /**
     * One provider instance is shared by every route in VcsApiRoutes, so all endpoints act on the
     * same repository state and calls may run concurrently.
     */
    internal val gitProvider = GitProvider()

    /**
     * Inside the routing lambda the receiver is the RoutingRoot, so this passes that root to
     * VcsApiRoutes. The same root is also returned to the caller.
     */
    fun setup(application: Application): RoutingRoot = application.routing {
        VcsApiRoutes(this)
    }
}
