package ai.grazie.cloud.routing.builder

import ai.grazie.cloud.annotations.collectAnnotations
import ai.grazie.cloud.context.meta
import ai.grazie.cloud.limit.LimitationDSL
import ai.grazie.cloud.routing.route
import ai.grazie.model.cloud.API
import ai.grazie.model.cloud.HttpMethod
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingContext

abstract class AbstractRouteBuilder<Builder, Value>(
    val api: API,
    val method: HttpMethod,
    route: Route
) {
    protected var steps: LinkedHashSet<suspend (Pipeline<Value>, Value) -> Unit> = linkedSetOf()
    protected var transformValue: (suspend RoutingContext.(Value) -> Value)? = null

    val route = route.route(api, method) { attributes.put(apiAttribute, this@AbstractRouteBuilder.api) }

    init {
        // This is always the first step, since it runs in the constructor before any caller can
        // add one.
        step {
            // Steps run only when the previous one calls proceed; omitting this call would stop
            // the whole pipeline here.
            call.request.meta  // result unused, called only for its side effects
            proceed(it)
        }
        collectAnnotations(api, this.route)
    }

    /**
     * Add a precondition that should be checked before proceeding to the next [step].
     *
     * @param precondition function to check the required precondition.
     *                     If it returns `true` then the pipeline proceeds to the next [step].
     *                     If it returns `false` then the remaining steps are skipped.
     */
    @Suppress("UNCHECKED_CAST")
    fun precondition(precondition: suspend Pipeline<Value>.(Value) -> Boolean): Builder = step {
        // On false, proceed is not called, so every later step is skipped for this call.
        if (precondition(this, it)) {
            proceed(it)
        }
    }

    /**
     * Add a data [step] to the pipeline.
     *
     * @param step contains data modification
     */
    @Suppress("UNCHECKED_CAST")
    fun step(step: suspend Pipeline<Value>.(Value) -> Unit): Builder {
        // Steps live in a set, so adding the same lambda instance twice keeps only its first
        // position.
        steps.add(step)
        return this as Builder
    }


    /**
     * Mark the route as limited and add a precondition that checks the configured limits.
     *
     * @param configure configuration of the limits
     */
    @Suppress("UNCHECKED_CAST")
    fun limit(configure: LimitationDSL<Value>.() -> Unit): Builder = apply {
        // The flag is set when the route is built, so hasLimits reports true even before any
        // request is checked.
        route.attributes.put(limitsKey, true)
        val dsl = LimitationDSL<Value>().apply(configure)
        precondition { dsl.check(call, it) }
    } as Builder

    /**
     * Set the provided [transform] function for the *Value*s of this route.
     *
     * @param transform modification action applied to [Value]
     */
    @Suppress("UNCHECKED_CAST")
    fun transformValue(transform: suspend RoutingContext.(Value) -> Value): Builder = apply {
        // Only the latest transform is kept; a second call replaces the first.
        this.transformValue = transform
    } as Builder
}
