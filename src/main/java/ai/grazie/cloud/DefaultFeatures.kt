package ai.grazie.cloud

import ai.grazie.cloud.api.HealthAPI
import ai.grazie.cloud.config.AppRuntime
import ai.grazie.cloud.exceptions.GlobalCoroutineExceptionHandler
import ai.grazie.cloud.log.AccessLogger
import ai.grazie.cloud.log.CallLoggingConfig
import ai.grazie.cloud.log.GrazieCallLogging
import ai.grazie.utils.json.JSON
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.Application
import io.ktor.server.application.install
import io.ktor.server.plugins.bodylimit.RequestBodyLimit
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.plugins.cors.CORSConfig
import io.ktor.server.plugins.cors.routing.CORS
import io.ktor.server.plugins.defaultheaders.DefaultHeaders
import io.ktor.server.plugins.forwardedheaders.ForwardedHeaders
import io.ktor.server.plugins.forwardedheaders.XForwardedHeaders
import io.ktor.server.request.path
import io.ktor.server.routing.RoutingRoot
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import org.slf4j.event.Level

/**
 * Utility that combines the various default features to setup an HTTP service.
 *
 * @param json               A JSON serializer, and deserializer instance.
 * @param requestBodyLimit   Configure the maximum size of accepted request bodies, used by [RequestBodyLimit].
 * @param callLoggingConfig  Optional configurator block that generates a [CallLoggingConfig],
 *                           otherwise a default logging configuration is applied.
 * @param corsConfig         Optional configurator block used to configure CORS handling [CORS],
 *                           if omitted CORS related plugins won't be installed.
 *
 * @return Applied [RoutingRoot] configuration point for the [Application].
 */
public object DefaultFeatures {
    public fun setup(
        application: Application,
        json: JSON = JSON.Default,
        requestBodyLimit: Long = 8 * 1024 * 1024, // 8mb
        callLoggingConfig: (CallLoggingConfig.() -> Unit)? = null,
        corsConfig: (CORSConfig.() -> Unit)? = null,
    ): RoutingRoot {
        application.install(DefaultHeaders)

        // A caller-supplied block replaces the defaults entirely, so level, logger and health
        // filtering must be set again there.
        application.install(GrazieCallLogging) {
            if (callLoggingConfig != null) {
                callLoggingConfig()
            } else {
                level = Level.INFO
                logger = AccessLogger
                // Health probes are excluded so frequent polling does not flood the access log.
                filter { it.request.path() != "/health" }
            }
        }

        application.install(ContentNegotiation) {
            json(json.json)
            // Without this, String bodies would bypass the JSON converter; removing it makes
            // strings JSON-encoded.
            removeIgnoredType<String>()
        }

        application.install(ForwardedHeaders)
        application.install(XForwardedHeaders)
        application.install(WebSockets)
        application.install(GlobalLabelsPlugin)

        if (corsConfig != null) {
            application.install(CORS) {
                corsConfig()

                // The forced-error header is allowed only under the same condition that installs
                // the test plugin.
                if (!AppRuntime.isProduction && TestFeatures.TestAPI.enabled) {
                    allowHeader("Grazie-Force-HTTP-Error")
                }
                allowHeader("Grazie-Authenticate-JWT")
                allowHeader("Grazie-Agent")
                allowHeader("Grazie-Original-User-JWT")
                allowHeader("Grazie-Original-User-IP")
                allowHeader(HttpHeaders.Authorization)
                allowMethod(HttpMethod.Options)
                allowMethod(HttpMethod.Post)
                allowMethod(HttpMethod.Get)
                allowHeader("Grazie-Task-Tag")

                // Lets browsers send non-simple content types such as application/json in
                // cross-origin requests.
                allowNonSimpleContentTypes = true
            }
        }

        // Exception handling, health and test routes are set up after the plugins above so they
        // run with them installed.
        GlobalCoroutineExceptionHandler.setup(application)
        HealthAPI.setup(application)
        TestFeatures.setup(application)

        // The body limit is installed on the routing root, so it applies only to routed calls, not
        // to plugin-level handling.
        return application.routing {
            install(RequestBodyLimit) {
                bodyLimit { requestBodyLimit }
            }
        }
    }
}
