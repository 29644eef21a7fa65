/*
 * Copies the route's deprecation info into the response headers of the pipeline's call,
 * serializing each entry as JSON.
 */
package ai.grazie.cloud.routing.annotations

import ai.grazie.cloud.annotations.deprecationInfo
import ai.grazie.cloud.routing.builder.Pipeline
import ai.grazie.utils.json.JSON
import io.ktor.server.routing.Route

public fun <Value> Pipeline<Value>.addAnnotationHeader(route: Route) {
    val deprecations = route.deprecationInfo
    for (key in deprecations.keys) {
        // Multiple entries under one key become repeated headers via append.
        deprecations.get(key)?.forEach { info ->
            call.response.headers.append(key, JSON.Default.string(info))
        }
    }
}
