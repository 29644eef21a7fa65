/*
 * Describes a text search HTTP endpoint as a typed API and attaches its routes to a Ktor
 * application. Search bundles request and response types, the POST method and the path, while
 * setup opens a routing block that delegates to setupRouting.
 */
package ai.grazie.code.research.agents.server

import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.model.cloud.HttpMethod
import ai.grazie.model.cloud.TypeInfo
import ai.grazie.model.cloud.TypedApi
import ai.grazie.utils.mpp.LoggerFactory
import ai.grazie.utils.mpp.MPPLogger
import ai.grazie.utils.mpp.create
import io.ktor.server.application.Application
import io.ktor.server.routing.RoutingRoot
import io.ktor.server.routing.routing
import kotlin.reflect.typeOf
import kotlinx.serialization.Serializable

public object TextSearchApi {
    /**
     * Returns the RoutingRoot from Ktor's routing builder, so callers can add more routes
     * afterwards.
     */
    public fun setup(application: Application): RoutingRoot = application.routing {
        setupRouting()
    }

    public object Search : TypedApi<Search.Request, Search.Response> {
        /**
         * typeOf keeps generic and nullability details that Request::class alone lacks.
         */
        override val requestType: TypeInfo<Request> = TypeInfo(typeOf<Request>(), Request::class)
        override val responseType: TypeInfo<Response> = TypeInfo(typeOf<Response>(), Response::class)
        override val httpMethod: HttpMethod = HttpMethod.Post
        override val path: String = "/text-search/search"

        /**
         * No field has a default, so every field must appear in the decoded body.
         */
        @Serializable
        public data class Request(
            public val filePath: String,
            public val query: String,
            public val isRecursive: Boolean,
            public val isRegex: Boolean,
            public val pathsToIgnore: String,
            public val traversalLimit: Int,
            public val maxItems: Int,
        )

        @Serializable
        public data class Response(
            public val results: List<SearchResult>,
        )

        /**
         * DocumentRange must itself be serializable for Response to encode.
         */
        @Serializable
        public data class SearchResult(
            public val filePath: String,
            public val range: DocumentProvider.DocumentRange,
        )
    }

    /**
     * Internal visibility shares this logger across the module.
     */
    internal val logger: MPPLogger = LoggerFactory.create(TextSearchApi::class)
}
