/*
 * Builds a fresh limit set for each call, fills it from the configure block, then checks it with
 * Unit as the value.
 */
@file:JvmName("LimitationDSLKt")

package ai.grazie.cloud.limit

import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.PipelineCall
import io.ktor.util.pipeline.PipelineContext

@LimitationDSLMarker
suspend fun PipelineContext<Unit, PipelineCall>.limit(configure: LimitationDSL<Unit>.() -> Unit) = context.limit(configure)

@LimitationDSLMarker
suspend fun ApplicationCall.limit(configure: LimitationDSL<Unit>.() -> Unit): Boolean {
    val dsl = LimitationDSL<Unit>()
    dsl.configure()
    return dsl.check(this, Unit)
}
