/*
 * Wires a route whose body is read as type: handle appends a step running the caller's block, and
 * each request seeds a new Pipeline of the steps with the body, passed through transformValue when
 * set.
 */
package ai.grazie.cloud.routing.builder

import ai.grazie.cloud.routing.annotations.addAnnotationHeader
import ai.grazie.model.cloud.API
import ai.grazie.model.cloud.HttpMethod
import io.ktor.server.request.receive
import io.ktor.server.routing.Route
import kotlin.reflect.KClass

open class ValueRouteBuilder<T: Any> internal constructor(
    api: API, method: HttpMethod, context: Route,
    private val type: KClass<T>
) : AbstractRouteBuilder<ValueRouteBuilder<T>, T>(api, method, context) {

    /** Builds inner route pipeline and attaches it to [route]. */
    fun handle(block: suspend Pipeline<T>.(T) -> Unit) {
        step {
            addAnnotationHeader(route)
            block(it)
            proceed(it)
        }

        route.handle {
            // Ktor's receive throws if the body cannot be converted, so no step runs.
            val received = call.receive(type)
            // Apply the optional transformation to the received body
            val transform = transformValue
            // The local copy lets Kotlin smart-cast the property once.
            val value = if (transform != null) transform(this, received) else received
            Pipeline(steps, call).proceed(value)
        }
    }

    /** Alias for [handle]. */
    operator fun invoke(block: suspend Pipeline<T>.(T) -> Unit) {
        handle(block)
    }
}
