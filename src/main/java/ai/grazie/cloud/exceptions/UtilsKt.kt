/*
 * Helpers that build HTTP error responses: plain-text replies carrying a message or the status
 * description, a JSON reply for JsonBodyException, and a mapping from exception types to status
 * codes that the global call-failure handler uses.
 */
@file:JvmName("UtilsKt")

package ai.grazie.cloud.exceptions

import ai.grazie.model.cloud.exceptions.ExceptionBody
import ai.grazie.model.cloud.exceptions.HTTPStatusException
import ai.grazie.model.cloud.exceptions.JsonBodyException
import ai.grazie.utils.json.JSON
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.plugins.BadRequestException
import io.ktor.server.plugins.NotFoundException
import io.ktor.server.plugins.PayloadTooLargeException
import io.ktor.server.plugins.UnsupportedMediaTypeException
import io.ktor.server.response.respondText
import java.util.concurrent.TimeoutException

/**
 * A null errorMessage is replaced by the status description, so a 413 status with no message
 * replies with "Payload Too Large".
 */
suspend fun ApplicationCall.respondError(status: HttpStatusCode, errorMessage: String? = null) =
    this.respondText(errorMessage ?: status.description, status = status)

/**
 * The exception carries its status as an Int, which is turned into an HttpStatusCode both for the
 * reply and for the fallback text.
 */
suspend fun ApplicationCall.respondError(exception: HTTPStatusException) =
    this.respondText(exception.message ?: HttpStatusCode.fromValue(exception.status).description, status = HttpStatusCode.fromValue(exception.status))

suspend fun ApplicationCall.respondError(exception: JsonBodyException) {
    // The body is serialized with the shared default JSON configuration and sent as
    // application/json, unlike the plain-text replies above.
    val bodyAsString = JSON.Default.json.encodeToString(ExceptionBody.serializer(), exception.body)
    this.respondText(bodyAsString, ContentType.Application.Json, HttpStatusCode.fromValue(exception.status))
}

/**
 * Convert an exception to an HTTP status code
 */
fun getExceptionStatusCode(exception: Throwable) = when (exception) {
    is HTTPStatusException -> HttpStatusCode.fromValue(exception.status)
    is JsonBodyException -> HttpStatusCode.fromValue(exception.status)
    is BadRequestException -> HttpStatusCode.BadRequest
    is NotFoundException -> HttpStatusCode.NotFound
    is UnsupportedMediaTypeException -> HttpStatusCode.UnsupportedMediaType
    is TimeoutException -> HttpStatusCode.GatewayTimeout
    is PayloadTooLargeException -> HttpStatusCode.PayloadTooLarge
    else -> HttpStatusCode.InternalServerError
}
