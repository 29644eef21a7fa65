package ai.grazie.cloud.routing

import ai.grazie.model.cloud.API
import ai.grazie.model.cloud.HttpMethod
import io.ktor.server.routing.Route
import io.ktor.server.routing.method
import io.ktor.server.routing.route

/** Routes [api]'s path for the given method, with [build] applied to the new route. */
public fun Route.route(api: API, method: HttpMethod, build: Route.() -> Unit): Route =
    route(api.path) { method(io.ktor.http.HttpMethod.parse(method.name.uppercase()), build) }
