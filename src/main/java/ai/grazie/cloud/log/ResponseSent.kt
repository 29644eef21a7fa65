package ai.grazie.cloud.log

import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.Hook
import io.ktor.server.response.ApplicationSendPipeline

/**
 * An event being triggered when a response has been sent and all of its data has been processed
 */
internal object ResponseSent : Hook<suspend (ApplicationCall) -> Unit> {
    override fun install(pipeline: ApplicationCallPipeline, handler: suspend (ApplicationCall) -> Unit) {
        // The Engine phase is the last send step, so the handler sees what the engine writes.
        pipeline.sendPipeline.intercept(ApplicationSendPipeline.Engine) {
            // Proceeding first means the handler runs only after the response has been written
            // downstream.
            proceed()
            handler(context)
        }
    }
}
