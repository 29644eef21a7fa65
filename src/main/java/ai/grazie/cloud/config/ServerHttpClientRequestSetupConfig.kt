/*
 * Exposes the SSE socket timeout of HttpClientRequestSetup as a konfy setting under
 * services.http.client.request.sse-socket-timeout, falling back to DefaultHttpClientRequestSetup's
 * value when unset.
 */
package ai.grazie.cloud.config

import ai.grazie.utils.http.DefaultHttpClientRequestSetup
import ai.grazie.utils.http.HttpClientRequestSetup
import tanvd.konfy.ConfigView
import tanvd.konfy.provided

public abstract class ServerHttpClientRequestSetupConfig : HttpClientRequestSetup, ConfigView {
    public override val sseSocketTimeout: Long by provided(
        key = "services.http.client.request.sse-socket-timeout",
        default = DefaultHttpClientRequestSetup.sseSocketTimeout
    )
}
