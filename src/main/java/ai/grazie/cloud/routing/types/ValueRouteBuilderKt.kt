package ai.grazie.cloud.routing.types

import ai.grazie.cloud.routing.builder.ValueRouteBuilder
import ai.grazie.model.cloud.TypedApi
import io.ktor.server.routing.Route

/** Starts a route for an API whose request body is received as [Req]. */
public fun <Req : Any> Route.endpoint(api: TypedApi<Req, *>): ValueRouteBuilder<Req> =
    ValueRouteBuilder(api, api.httpMethod, this, api.requestType.kClass)
