/*
 * Describes single-page web apps for routing. The Builder's app creates a ReactApp, runs the
 * configuring body on it and only then stores it, so paths and resources are registered first.
 * setup installs every collected resource route into the application. matches tells whether a
 * request path fits any registered path regex.
 */
package ai.grazie.cloud.api.react

import ai.grazie.model.cloud.API
import ai.grazie.model.cloud.AuthType
import ai.grazie.model.cloud.AuthVersion
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.plugins.origin
import io.ktor.server.request.ApplicationRequest
import io.ktor.server.routing.Routing
import io.ktor.server.routing.routing

class ReactApp(val index: String,
               val resources: ArrayList<Routing.() -> Unit> = ArrayList(),
               private val parts: ArrayList<Regex> = ArrayList(),
               var beforeAction: suspend ApplicationCall.() -> Boolean = { true }) {
    fun resources(routing: Routing.() -> Unit) { resources.add(routing) }

    class Builder(val routings: ArrayList<ReactApp> = ArrayList()) {
        fun app(index: String, beforeAction: suspend ApplicationCall.() -> Boolean = { true }, body: ReactApp.() -> Unit) {
            val app = ReactApp(index, ArrayList(), beforeAction = beforeAction)
            app.body()
            routings.add(app)
        }
    }

    fun any() { parts.add(Regex(".*")) }
    fun path(regex: Regex) { parts.add(regex) }
    fun path(route: String) { parts.add(Regex(route)) }
    fun path(route: API, auth: AuthType? = null, version: AuthVersion? = null) {
        // The API's absolute path string becomes a regex, so any regex metacharacters in it take
        // effect.
        path(route.absolute(auth, version))
    }

    internal fun setup(application: Application) {
        for (resource in resources) {
            application.routing(resource)
        }
    }

    internal fun matches(request: ApplicationRequest): Boolean {
        // Only the path part is matched; query string and fragment are cut off
        val uri = request.origin.uri.takeWhile { it != '?' && it != '#' }
        // Regex.matches needs the whole path to match, not a substring; an app with no parts
        // matches no request.
        return parts.any { it.matches(uri) }
    }
}
