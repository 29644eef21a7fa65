// Stand-in for the konfy configuration library (tanvd.konfy), which no registry serves: views read
// typed values through the process-wide provider, chains ask providers in turn.
package tanvd.konfy

import java.lang.reflect.Type
import tanvd.konfy.provider.ConfigProvider

/** An object whose properties are read from [provider], the global one unless overridden. */
interface ConfigView {
    val provider: ConfigProvider
        get() = GlobalKonfy.provider
}

/** A property read from the view's provider under [key] (the property name when null). */
inline fun <R, reified T : Any> ConfigView.provided(key: String? = null, default: T? = null): ConfigProvider.PropertyProvider<R, T, T> =
    provider.provided(key, default) { it }

/** The process-wide provider; reads through it go to whatever provider [init] set last. */
object GlobalKonfy {
    @Volatile
    private var current: ConfigProvider? = null

    val isInitialized: Boolean get() = current != null

    fun init(provider: ConfigProvider) {
        current = provider
    }

    val provider: ConfigProvider = object : ConfigProvider() {
        override fun <N> fetch(key: String, type: Type): N? =
            (current ?: error("GlobalKonfy is not initialized")).fetch(key, type)
    }
}

/** Asks each provider in order and takes the first value found. */
class ConfigChain(private val providers: List<ConfigProvider>) : ConfigProvider() {
    override fun <N> fetch(key: String, type: Type): N? = providers.firstNotNullOfOrNull { it.fetch<N>(key, type) }
}
