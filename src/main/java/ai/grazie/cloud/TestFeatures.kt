/*
 * Lets a request force an error response by status code, for testing outside production. setup
 * installs the plugin only when the runtime is not production and the test.api.enabled config
 * flag, default false, is true. The plugin registers a custom hook that intercepts every call at
 * the Setup phase and reads the forced-error header. It then either answers at once with an error
 * response or lets the pipeline continue.
 */
package ai.grazie.cloud

import ai.grazie.cloud.config.AppRuntime
import ai.grazie.cloud.exceptions.respondError
import ai.grazie.model.cloud.HeaderCollection
import ai.grazie.model.cloud.exceptions.HTTPStatusException
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.call
import io.ktor.server.application.Hook
import io.ktor.server.application.createApplicationPlugin
import io.ktor.server.application.install
import tanvd.konfy.ConfigView
import tanvd.konfy.provided

public object TestFeatures {
    public fun setup(application: Application) {
        if (!AppRuntime.isProduction && TestAPI.enabled) {
            application.install(plugin)
        }
    }

    private object CallStatusCheck : Hook<Unit> {
        override fun install(pipeline: ApplicationCallPipeline, handler: Unit) {
            pipeline.intercept(ApplicationCallPipeline.ApplicationPhase.Setup) {
                val statusHeader = context.request.headers["Grazie-Force-HTTP-Error"]
                // A missing or non-numeric header gives null and the call proceeds untouched;
                // "503" forces a 503, while "abc" is ignored.
                val forceStatusCode = statusHeader?.toIntOrNull()
                if (forceStatusCode != null) {
                    val exception = HTTPStatusException.from(
                        forceStatusCode,
                        HeaderCollection.empty(),
                        "Forced error test feature."
                    )
                    // The response takes its status and description from the built exception, not
                    // directly from the header text.
                    call.respondError(
                        HttpStatusCode.fromValue(exception.status), exception.description
                    )
                    // finish stops the pipeline, so no route handler runs after the error has been
                    // sent.
                    finish()

                    return@intercept
                }

                proceed()
            }
        }
    }

    internal val plugin = createApplicationPlugin("TestFeaturesPlugin") {
        on(CallStatusCheck, Unit)
    }

    public object TestAPI : ConfigView {
        public val enabled: Boolean by provided("test.api.enabled", false)
    }
}
