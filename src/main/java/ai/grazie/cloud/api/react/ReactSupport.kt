/*
 * Builds the React app settings from the caller's block and has each routing register itself on
 * the application. It then installs StatusPages so that a 404 is answered by the first matching
 * routing.
 */
package ai.grazie.cloud.api.react

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.application.PluginInstance
import io.ktor.server.application.install
import io.ktor.server.http.content.resolveResource
import io.ktor.server.plugins.statuspages.StatusPages
import io.ktor.server.response.respond

public object ReactSupport {
    public fun install(application: Application, body: ReactApp.Builder.() -> Unit): PluginInstance {
        val result = ReactApp.Builder().apply(body)
        for (routing in result.routings) {
            routing.setup(application)
        }
        // Requests that end in 404 under a React app are answered with its index page
        return application.install(StatusPages) {
            status(HttpStatusCode.NotFound) {
                // Routings are tried in the order they were declared; if none matches, the 404 is
                // left as it was.
                val app = result.routings.firstOrNull { it.matches(call.request) } ?: return@status
                app.beforeAction(call)
                // If beforeAction has already sent a response, the index page is not sent on top
                // of it.
                if (call.response.isCommitted) return@status
                call.respond(call.resolveResource(app.index)!!)
            }
        }
    }
}
