// Stand-in for the model library's API descriptors (ai.grazie.model.cloud), which no registry
// serves: an endpoint is a path and an HTTP method, typed by its request and response.
package ai.grazie.model.cloud

import kotlin.reflect.KClass
import kotlin.reflect.KType

enum class HttpMethod { Get, Post }

enum class AuthType

enum class AuthVersion

/** The runtime type of a request or response body. */
data class TypeInfo<T : Any>(val type: KType, val kClass: KClass<T>)

interface API {
    val path: String

    /** The path with its authentication segments in front, when given. */
    fun absolute(auth: AuthType? = null, version: AuthVersion? = null): String =
        listOfNotNull(auth?.name?.lowercase(), version?.name?.lowercase())
            .joinToString("") { "/$it" } + path
}

interface TypedApi<Req : Any, Resp : Any> : API {
    val httpMethod: HttpMethod
    val requestType: TypeInfo<Req>
    val responseType: TypeInfo<Resp>
}

interface UnitTypedApi<Resp : Any> : API {
    val httpMethod: HttpMethod
    val responseType: TypeInfo<Resp>
}
