/*
 * Installs a Ktor plugin that, in each call's Setup phase, parses the clone-finder header and runs
 * the rest of the pipeline under a coroutine context holding CloneFinderData, so later code in
 * that call can read it via coroutineContext[CloneFinderData].
 */
package ai.grazie.cloud.features

import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.call
import io.ktor.server.application.Hook
import io.ktor.server.application.createApplicationPlugin
import io.ktor.server.application.install

import kotlinx.coroutines.withContext

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

@Deprecated("Should be removed in favor of Completion V3 tasks")
object CloneFinderFeature {
    fun setup(application: Application) = application.install(plugin)

    private val plugin = createApplicationPlugin("CloneFinderFeaturePlugin") {
        on(CallStatusCheck, Unit)
    }

    @Deprecated("Should be removed. Don't expose to clients")
    const val ENABLE_CLONE_FINDER_HEADER = "Grazie-Enable-Clone-Finder"

    @Deprecated("Should be removed. Don't expose to clients")
    data class CloneFinderData(val enableCloneFinder: Boolean) : AbstractCoroutineContextElement(Key) {
        /**
         * Naming the companion Key lets the class itself serve as the context lookup key.
         */
        companion object Key : CoroutineContext.Key<CloneFinderData>
    }

    internal object CallStatusCheck : Hook<Unit> {
        override fun install(pipeline: ApplicationCallPipeline, handler: Unit) {
            pipeline.intercept(ApplicationCallPipeline.ApplicationPhase.Setup) {
                // String.toBoolean is true only for "true" in any letter case: "TRUE" gives true,
                // "1" or "yes" gives false, and a missing header also falls back to false.
                val enableCloneFinder = call.request.headers[ENABLE_CLONE_FINDER_HEADER]?.toBoolean() ?: false

                // Run the rest of the call with the flag available in the coroutine context
                withContext(CloneFinderData(enableCloneFinder)) {
                    proceed()
                }
            }
        }
    }
}
