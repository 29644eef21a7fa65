package ai.grazie.cloud.log

import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.createApplicationPlugin
import io.ktor.server.request.httpMethod
import io.ktor.server.request.path
import org.slf4j.LoggerFactory
import org.slf4j.event.Level

/**
 * Logs every call once its response has been sent, when all the configured filters accept it, at
 * the configured level through the configured logger (the application's own when none is set).
 */
val GrazieCallLogging = createApplicationPlugin("GrazieCallLogging", ::CallLoggingConfig) {
    val logger = pluginConfig.logger ?: LoggerFactory.getLogger(application::class.java)
    val level = pluginConfig.level
    val filters = pluginConfig.filters
    val formatCall = pluginConfig.formatCall

    on(ResponseSent) { call ->
        if (filters.all { it(call) }) {
            logger.atLevel(level).log(formatCall(call))
        }
    }
}

/**
 * The default record: the response status, the method and the path, e.g. "200 OK: GET - /health".
 */
internal fun formatCallDefault(call: ApplicationCall): String =
    "${call.response.status() ?: "Unhandled"}: ${call.request.httpMethod.value} - ${call.request.path()}"
