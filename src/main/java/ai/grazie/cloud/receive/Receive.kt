/*
 * Reads request bodies and query parameters into typed values in two tiers: the Safe variants turn
 * known parse failures into null, and the OrExit variants build on them, passing any null to
 * badRequest with a fixed message.
 */
package ai.grazie.cloud.receive

import ai.grazie.model.cloud.exceptions.badRequest
import ai.grazie.utils.json.JSON
import io.ktor.server.application.ApplicationCall
import io.ktor.server.plugins.BadRequestException
import io.ktor.server.plugins.ContentTransformationException
import io.ktor.server.request.receive
import kotlin.reflect.KClass
import kotlinx.serialization.SerializationException
import kotlinx.serialization.serializer
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Used by receiveSafe for warnings; its name is a fixed string, not derived from a class.
 */
val logger: Logger = LoggerFactory.getLogger("ai.grazie.cloud.receive.ReceiveKt")

suspend fun <T : Any> ApplicationCall.receiveSafe(type: KClass<T>): T? {
    return try {
        receive(type)
    } catch (ex: ContentTransformationException) {
        logger.warn("Unable to transform content", ex)
        null
    } catch (ex: SerializationException) {
        logger.warn("Unable to deserialize content", ex)
        null
    } catch (ex: BadRequestException) {
        logger.warn("Failed to convert request body to class", ex)
        null
    }
}

suspend inline fun <reified T : Any> ApplicationCall.receiveSafe(): T? = receiveSafe(T::class)

suspend fun <T : Any> ApplicationCall.receiveOrExit(klass: KClass<T>): T {
    // The null gives no cause, so the reason for a failed body shows up only in the warning log.
    return receiveSafe(klass) ?: return badRequest("Unable to deserialize request")
}

suspend inline fun <reified T : Any> ApplicationCall.receiveOrExit(): T = receiveOrExit(T::class)

// Parses the query parameter as JSON; falls back to the raw string when T accepts it
inline fun <reified T> ApplicationCall.receiveQueryParamSafe(name: String): T? {
    // A missing parameter yields null without any parse attempt.
    return request.queryParameters[name]?.let {
        JSON.Default.parseOrNull(serializer<T>(), it) ?: it as? T
    }
}

inline fun <reified T> ApplicationCall.receiveQueryParamOrExit(name: String): T {
    // An absent parameter and one that neither parses nor casts both end here with the same
    // message.
    return receiveQueryParamSafe<T>(name) ?: return badRequest("No required query parameter: $name")
}
