/*
 * Chooses the configuration source for the detected runtime and layers sources into a chain where
 * earlier entries take priority. Local development files under config/ are optional, and a missing
 * file simply drops that layer from the chain.
 */
package ai.grazie.cloud.config

import java.io.File

import tanvd.konfy.ConfigChain
import tanvd.konfy.keepass.KeepassProvider
import tanvd.konfy.provider.CachingProvider
import tanvd.konfy.provider.ConfigProvider
import tanvd.konfy.provider.PropertiesProvider
import tanvd.konfy.ssm.SsmProvider
import tanvd.konfy.toml.TomlProvider

object ConfigProviderFactory {
    /**
     * Branch order matters: CI wins even when ssm_prefix is set, and AWS wins over Kubernetes.
     */
    fun build(): ConfigProvider = when {
        AppRuntime.isCI -> {
            ConfigChain(
                listOfNotNull(
                    AppConfig.env,
                    devConfigProvider(),
                )
            )
        }

        AppRuntime.isAWS -> {
            // ssm_prefix is known to be present because isAWS checked it; ssm_separator has no
            // such check.
            val prefix: String = AppConfig.env.get<String>("ssm_prefix")
            val separator: String = AppConfig.env.get<String>("ssm_separator")
            ConfigChain(
                listOf(
                    CachingProvider(
                        SsmProvider(prefix, separator)
                    ),
                    AppConfig.env,
                )
            )
        }

        AppRuntime.isK8S -> {
            AppConfig.env
        }

        AppRuntime.isLocal || AppRuntime.isTests -> {
            ConfigChain(
                listOfNotNull(
                    kdbxConfigProvider(),
                    devConfigProvider(),
                    // should be the last one, shouldn't have much priority
                    AppConfig.env,
                )
            )
        }

        else -> {
            error("Unknown app mode - cannot find needed config")
        }
    }

    private fun kdbxConfigProvider(): ConfigProvider? {
        val keePassFile = File("config/dev-config.kdbx")
        val keePassPasswordFile = File("config/.password-dev")

        // The password file is read only when the kdbx file exists, and trimming drops a trailing
        // newline.
        return keePassFile.takeIf { it.exists() }?.let { KeepassProvider(it, keePassPasswordFile.readText().trim()) }
    }

    private fun devConfigProvider(): ConfigProvider? {
        val devTomlFile = File("config/dev-config.toml")
        val devPropertiesFile = File("config/dev-config.properties")

        // TOML takes precedence, and the properties file is used only when no TOML file exists.
        if (devTomlFile.exists()) return TomlProvider(devTomlFile)
        if (devPropertiesFile.exists()) return PropertiesProvider(devPropertiesFile)
        return null
    }
}
