/*
 * Attribute keys that mark a route with its API specification and with whether limits apply, plus
 * Route extensions reading them back.
 */
@file:JvmName("AbstractRouteBuilderKt")

package ai.grazie.cloud.routing.builder

import ai.grazie.model.cloud.API
import io.ktor.server.routing.Route
import io.ktor.util.AttributeKey

internal val apiAttribute = AttributeKey<API>("apiSpecification")
internal val limitsKey = AttributeKey<Boolean>("hasLimits")

/**
 * Returns the [API] specification applied to the current route.
 */
public val Route.api: API?
    get() = attributes.getOrNull(apiAttribute)

/**
 * Routes never flagged read as unlimited.
 */
public val Route.hasLimits: Boolean
    get() = attributes.getOrNull(limitsKey) ?: false
