/*
 * Installs a Ktor plugin that parses the Grazie-Provide-Debug-Info header at each call's Setup
 * phase and runs the remaining pipeline with a DebugData element holding that flag added to the
 * coroutine context; setup must run on the Application before calls arrive.
 */
package ai.grazie.cloud.features

import ai.grazie.debug.DebugData

import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.call
import io.ktor.server.application.Hook
import io.ktor.server.application.createApplicationPlugin
import io.ktor.server.application.install

import kotlinx.coroutines.withContext

object DebugFeature {
    fun setup(application: Application) = application.install(plugin)

    internal val plugin = createApplicationPlugin("DebugFeaturePlugin") {
        on(CallStatusCheck, Unit)
    }

    internal object CallStatusCheck : Hook<Unit> {
        override fun install(pipeline: ApplicationCallPipeline, handler: Unit) {
            pipeline.intercept(ApplicationCallPipeline.ApplicationPhase.Setup) {
                // Only "true", ignoring case, enables debug; any other value or an absent header
                // gives false.
                val debug = call.request.headers["Grazie-Provide-Debug-Info"]?.toBoolean() ?: false

                // Run the rest of the call with the debug flag available in the coroutine context
                withContext(DebugData(debug)) {
                    proceed()
                }
            }
        }
    }
}
