package ai.grazie.cloud.exceptions

/**
 * A failure while answering with server-sent events that is expected in normal operation (such as
 * the client going away), so it is logged as a warning rather than an error.
 */
class SSERespondWarningException(message: String?, cause: Throwable? = null) : Exception(message, cause)
