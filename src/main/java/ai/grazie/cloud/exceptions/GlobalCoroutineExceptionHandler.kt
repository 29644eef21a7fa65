/*
 * Turns failed Ktor calls into HTTP error responses and logs failures, and also serves as the
 * coroutine exception handler for uncaught coroutine errors. The plugin's CallFailed hook rethrows
 * the cause so that the catch clauses can sort it by type, all inside the call's labels held in
 * the logging MDC. Each type is then suppressed with a warning, answered directly, logged and
 * answered through handleWithLogging, or logged through handleException and answered with a 500.
 * Response helpers and the status mapping come from UtilsKt, and setup must run on the Application
 * for the hook to exist.
 */
package ai.grazie.cloud.exceptions

import ai.grazie.cloud.labels.labelsStorage
import ai.grazie.cloud.labels.withLabelsInMDC
import ai.grazie.model.cloud.HeaderCollection
import ai.grazie.model.cloud.exceptions.HTTPStatusException
import ai.grazie.model.cloud.exceptions.JsonBodyException
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.createApplicationPlugin
import io.ktor.server.application.hooks.CallFailed
import io.ktor.server.application.install
import io.ktor.server.plugins.BadRequestException
import io.ktor.server.plugins.NotFoundException
import io.ktor.server.plugins.PayloadTooLargeException
import io.ktor.server.plugins.UnsupportedMediaTypeException
import io.ktor.util.cio.ChannelIOException
import io.ktor.utils.io.ClosedByteChannelException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeoutException
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.channels.ClosedReceiveChannelException
import org.slf4j.LoggerFactory

/**
 * Being both a context element keyed by CoroutineExceptionHandler and the handler itself, this
 * object can be added to a coroutine context to receive that coroutine's uncaught exceptions.
 */
object GlobalCoroutineExceptionHandler : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {

    private val logger = LoggerFactory.getLogger(GlobalCoroutineExceptionHandler::class.java)

    private val plugin = createApplicationPlugin("ExceptionHandlerPlugin") {
        on(CallFailed) { call, cause ->
            call.labelsStorage.withLabelsInMDC {
                try {
                    // Catch clauses are tried top to bottom, so an earlier, narrower clause takes
                    // priority over a later, broader one. A Throwable that is not an Exception,
                    // such as an Error, matches no clause and leaves the hook.
                    throw cause
                } catch (e: ClosedReceiveChannelException) { // KTOR-5016
                    logger.warn("Closed receive exception is suppressed due to KTOR-5016", e)
                } catch (e: ChannelIOException) { // KTOR-5277
                    logger.warn("Closed channel exception is suppressed due to KTOR-5277", cause)
                } catch (e: ClosedByteChannelException) {
                    logger.warn("Closed channel exception is suppressed due to KTOR-8008, KTOR-8204", e)
                } catch (e: PayloadTooLargeException) {
                    call.respondError(
                        status = getExceptionStatusCode(e),
                        errorMessage = e.message
                    )
                } catch (e: HTTPStatusException.TooManyRequests) {
                    // The retry headers are appended before respondError, because once the body is
                    // sent the headers can no longer change.
                    e.headers.copyTo(call, listOf("Retry-After", "Retry-After-Ms"))
                    call.respondError(e)
                } catch (e: HTTPStatusException) {
                    handleWithLogging(call, e) { message ->
                        if (e.isServerError()) logger.error(message, e) else logger.info(message, e)
                    }
                } catch (e: JsonBodyException) {
                    call.respondError(e)
                } catch (e: CancellationException) {
                    // Cancellation is rethrown here, ahead of the catch-all Exception clause, so
                    // that it is neither logged nor answered with a 500.
                    throw e
                } catch (e: BadRequestException) {
                    handleWithLogging(call, e)
                } catch (e: NotFoundException) {
                    handleWithLogging(call, e)
                } catch (e: UnsupportedMediaTypeException) {
                    handleWithLogging(call, e)
                } catch (e: TimeoutException) {
                    handleWithLogging(call, e)
                } catch (e: Exception) {
                    // The full failure is logged with the coroutine name, and the client only gets
                    // a fixed generic message.
                    handleException(coroutineContext, e)
                    call.respondError(HttpStatusCode.InternalServerError, "Internal server error")
                }
            }
        }
    }

    fun setup(application: Application) = application.install(plugin)

    override fun handleException(context: CoroutineContext, exception: Throwable) {
        // Without a CoroutineName, the whole context's string form is used as the label.
        val name: Any = context[CoroutineName] ?: context
        val errorMessage = "[Coroutine $name]: ${exception.javaClass.name}: ${exception.message}"
        if (exception is SSERespondWarningException) {
            // This warning exception is logged as a warning instead of an error.
            logger.warn(errorMessage, exception)
        } else {
            logger.error(errorMessage, exception)
        }

        // For a StackOverflowError, additionally log its stack trace in reverse order
        if (exception is StackOverflowError) {
            // The frames are copied in reverse so that the bottom of the stack, where the
            // recursion was entered, is listed first. For frames [f0 … f999], the logged trace
            // starts at f999.
            val reversedError = Exception("Reversed stack trace").apply {
                stackTrace = exception.stackTrace.reversedArray()
            }
            logger.error("[Coroutine $name]: ${reversedError.message}", reversedError)
        }
    }

    /**
     * The default logEvent logs at info. The HTTPStatusException branch passes its own lambda,
     * which logs server errors at error level instead.
     */
    private suspend fun handleWithLogging(call: ApplicationCall, exception: Throwable, logEvent: (String) -> Unit = { logger.info(it, exception) }) {
        val name: Any = coroutineContext[CoroutineName] ?: coroutineContext

        val code = getExceptionStatusCode(exception)

        logEvent("[Coroutine $name]: ${exception.message}")
        // If the exception has no message, the reply text is the status description, for example
        // "Not Found" for a NotFoundException.
        call.respondError(code, exception.message ?: code.description)
    }


    private fun HeaderCollection.copyTo(call: ApplicationCall, keys: List<String>) {
        for (key in keys) {
            // A key missing from the collection is skipped. Each value of a present key is
            // appended as its own header, so repeated values are kept.
            this.get(key)?.forEach {
                call.response.headers.append(key, it)
            }
        }
    }
}
