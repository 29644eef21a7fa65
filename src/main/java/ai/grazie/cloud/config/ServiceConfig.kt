/*
 * Resolves a service's URL and token from configuration; tryLoadServiceConfig yields null without
 * an http-url, and loadServiceConfig turns that null into an IllegalStateException.
 */
package ai.grazie.cloud.config

import tanvd.konfy.provider.ConfigProvider

public data class ServiceConfig(val httpUrl: String, val tokenString: String)

public fun ConfigProvider.loadServiceConfig(service: Service): ServiceConfig =
    checkNotNull(tryLoadServiceConfig(service)) { "Service ${service.configId} not configured" }

/**
 * For TreeEn this reads cloud.server.tree.en.http-url, and looks up a token only after a URL is
 * found.
 */
public fun ConfigProvider.tryLoadServiceConfig(service: Service): ServiceConfig? =
    tryGet<String>("cloud.server.${service.configId}.http-url")?.let { url ->
        // Per-service token falls back to the shared cloud token
        val token = tryGet<String>("cloud.server.${service.configId}.token") ?: get<String>("cloud.token")
        ServiceConfig(url, token)
    }
