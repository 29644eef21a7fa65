/*
 * Wires a bodyless API route into Ktor: handle appends a step running the caller's block, then
 * installs a handler running the registered steps per request.
 */
package ai.grazie.cloud.routing.builder

import ai.grazie.cloud.routing.annotations.addAnnotationHeader
import ai.grazie.model.cloud.API
import ai.grazie.model.cloud.HttpMethod
import io.ktor.server.routing.Route

class UnitRouteBuilder internal constructor(
    api: API, method: HttpMethod, context: Route,
) : AbstractRouteBuilder<UnitRouteBuilder, Unit>(api, method, context) {
    /** Builds inner route pipeline and attaches it to [route]. */
    fun handle(block: suspend Pipeline<Unit>.(Unit) -> Unit) {
        step {
            addAnnotationHeader(route)
            block(it)
            proceed(it)
        }

        route.handle {
            // Each request gets a new Pipeline over the steps, seeded with Unit.
            Pipeline(steps, call).proceed(Unit)
        }
    }

    /** Alias for [handle]. */
    operator fun invoke(block: suspend Pipeline<Unit>.(Unit) -> Unit) {
        handle(block)
    }
}
