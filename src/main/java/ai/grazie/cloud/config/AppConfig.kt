/*
 * Initializes the global Konfy configuration once per process, using the provider that
 * ConfigProviderFactory picks for the current runtime.
 */
package ai.grazie.cloud.config

import io.ktor.server.application.Application
import tanvd.konfy.GlobalKonfy

object AppConfig {
    val env: EnvVarSafeProvider = EnvVarSafeProvider()

    fun setup(application: Application?) {
        if (GlobalKonfy.isInitialized) return

        val provider = ConfigProviderFactory.build()
        GlobalKonfy.init(provider)
    }
}
