/*
 * Detects the runtime from environment variables and the call stack, and reads stack, provider and
 * region from configuration. The detection flags are lazy, so they are fixed after first use,
 * while the stack-derived flags re-read configuration on every access.
 */
package ai.grazie.cloud.config

import tanvd.konfy.ConfigView

object AppRuntime : ConfigView {
    val isAWS: Boolean by lazy {
        AppConfig.env.tryGet<String>("ssm_prefix") != null
    }

    val isK8S: Boolean by lazy {
        AppConfig.env.tryGet<String>("k8s") != null
    }

    private val isSpaceAutomation: Boolean by lazy {
        AppConfig.env.tryGet<String>("JB_SPACE_EXECUTION_NUMBER") != null
    }
    private val isTeamCity: Boolean by lazy {
        AppConfig.env.tryGet<String>("TEAMCITY_VERSION") != null
    }
    val isTests: Boolean by lazy {
        // Detected by looking for test framework frames on the current call stack
        Thread.currentThread().stackTrace.any {
            it.className.startsWith("org.junit.") || it.className.startsWith("io.ktor.server.testing")
        }
    }

    val stack: String? get() = provider.tryGet<String>("stack")
    val cloudProvider: String? get() = provider.tryGet<String>("cloud_provider")
    val cloudRegion: String? get() = provider.tryGet<String>("cloud_region")

    /**
     * A Kubernetes run without ssm_prefix counts as local here, since isK8S is not consulted.
     */
    val isLocal: Boolean get() = !isAWS && !isCI && !isTests
    val isDevelopment: Boolean get() = "dev" == stack
    val isProduction: Boolean get() = "prod" == stack
    val isStaging: Boolean get() = "stgn" == stack
    val isCI: Boolean get() = isSpaceAutomation || isTeamCity

    fun <T> forRuntime(development: T, production: T): T = forRuntime({ development }, { production })
    fun <T> forRuntime(development: () -> T, production: () -> T): T {
        // Production is chosen only on AWS outside CI and tests; for example, ssm_prefix set
        // together with TEAMCITY_VERSION still yields development.
        return if (isLocal || isTests || isCI) development() else production()
    }
}
