// Stand-in for the model library's HTTP exceptions (ai.grazie.model.cloud.exceptions), which no
// registry serves: an exception carrying the HTTP status to answer with.
package ai.grazie.model.cloud.exceptions

import ai.grazie.model.cloud.HeaderCollection

open class HTTPStatusException(
    val status: Int,
    val description: String,
    val headers: HeaderCollection = HeaderCollection.empty(),
) : Exception(description) {
    fun isServerError(): Boolean = status in 500..599

    class TooManyRequests(description: String, headers: HeaderCollection = HeaderCollection.empty()) :
        HTTPStatusException(429, description, headers)

    companion object {
        /** The exception for [status]: 429 gives [TooManyRequests], any other code the plain class. */
        fun from(status: Int, headers: HeaderCollection, description: String): HTTPStatusException = when (status) {
            429 -> TooManyRequests(description, headers)
            else -> HTTPStatusException(status, description, headers)
        }
    }
}

/** Aborts the current call with 400 Bad Request and [message]. */
fun badRequest(message: String): Nothing = throw HTTPStatusException(400, message)
