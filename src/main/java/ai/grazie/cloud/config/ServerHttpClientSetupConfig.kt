/*
 * Backs two ServerHttpClientSetup values with konfy settings, logging-enabled and keep-alive time,
 * each falling back to the DefaultServerHttpClientSetup value when the key is absent.
 */
package ai.grazie.cloud.config

import ai.grazie.utils.http.DefaultServerHttpClientSetup
import ai.grazie.utils.http.ServerHttpClientSetup
import tanvd.konfy.ConfigView
import tanvd.konfy.provided

public abstract class ServerHttpClientSetupConfig : ServerHttpClientSetup, ConfigView {
    public override val loggingEnabled: Boolean by provided(
        key = "services.http.client.logging-enabled",
        default = DefaultServerHttpClientSetup.loggingEnabled
    )
    /**
     * The key is spelled keep-live-time, so configuration must use that exact spelling.
     */
    public override val keepAliveTime: Long by provided(
        key = "services.http.client.keep-live-time",
        default = DefaultServerHttpClientSetup.keepAliveTime
    )
}
