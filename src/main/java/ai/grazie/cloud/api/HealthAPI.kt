/*
 * Serves a health check: setup registers a GET route on the API path that answers in plain text
 * with the running service version.
 */
package ai.grazie.cloud.api

import ai.grazie.cloud.serviceVersion
import ai.grazie.model.cloud.API
import io.ktor.server.application.Application
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.routing

object HealthAPI: API {
    override val path: String = "/health"

    fun setup(application: Application) = application.routing {
        get(path) {
            call.respondText {
                "OK, build: $serviceVersion"
            }
        }
    }
}
