// Stand-in for the utils library's HTTP client settings (ai.grazie.utils.http), which no registry
// serves: the settings the server's configuration overrides, with their defaults.
package ai.grazie.utils.http

interface HttpClientRequestSetup {
    /** Socket timeout for server-sent event requests, in milliseconds. */
    val sseSocketTimeout: Long
}

object DefaultHttpClientRequestSetup : HttpClientRequestSetup {
    override val sseSocketTimeout: Long = 60_000
}

interface ServerHttpClientSetup {
    val loggingEnabled: Boolean
    /** How long an idle connection is kept, in milliseconds. */
    val keepAliveTime: Long
}

object DefaultServerHttpClientSetup : ServerHttpClientSetup {
    override val loggingEnabled: Boolean = false
    override val keepAliveTime: Long = 5_000
}
