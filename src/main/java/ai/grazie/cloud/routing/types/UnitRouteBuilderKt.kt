package ai.grazie.cloud.routing.types

import ai.grazie.cloud.routing.builder.UnitRouteBuilder
import ai.grazie.model.cloud.UnitTypedApi
import io.ktor.server.routing.Route

/** Starts a route for an API that takes no request body. */
public fun Route.endpoint(api: UnitTypedApi<*>): UnitRouteBuilder = UnitRouteBuilder(api, api.httpMethod, this)
