// Stand-in for the konfy configuration library's providers (tanvd.konfy.provider), which no
// registry serves: a provider fetches a typed value by its dotted key.
package tanvd.konfy.provider

import java.io.File
import java.lang.reflect.Type
import java.util.Properties
import java.util.concurrent.ConcurrentHashMap
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KClass
import kotlin.reflect.KProperty
import tanvd.konfy.conversion.ConversionService

abstract class ConfigProvider {
    /** The value under [key] converted to [type], or null when this provider has none. */
    abstract fun <N> fetch(key: String, type: Type): N?

    inline fun <reified N : Any> tryGet(key: String): N? = fetch(key, N::class.javaObjectType)

    inline fun <reified N : Any> get(key: String): N = tryGet<N>(key) ?: error("Config key $key is not set")

    inline fun <R, reified N : Any, T> provided(key: String? = null, default: N? = null, noinline transform: (N) -> T): PropertyProvider<R, N, T> =
        PropertyProvider(this, key, { default }, transform, N::class)

    /** Reads the value on every access, so a provider set later is seen; a missing value without default throws. */
    class PropertyProvider<R, N : Any, T>(
        private val provider: ConfigProvider,
        private val key: String?,
        private val default: () -> N?,
        private val transform: (N) -> T,
        private val klass: KClass<N>,
    ) : ReadOnlyProperty<R, T> {
        override fun getValue(thisRef: R, property: KProperty<*>): T {
            val name = key ?: property.name
            val value = provider.fetch<N>(name, klass.javaObjectType) ?: default() ?: error("Config key $name is not set")
            return transform(value)
        }
    }
}

/** Remembers each answer of [provider], found or not. */
class CachingProvider(private val provider: ConfigProvider) : ConfigProvider() {
    private val cache = ConcurrentHashMap<Pair<String, Type>, Any>()
    private object Missing

    @Suppress("UNCHECKED_CAST")
    override fun <N> fetch(key: String, type: Type): N? =
        cache.getOrPut(key to type) { provider.fetch<Any>(key, type) ?: Missing }.takeIf { it !== Missing } as N?
}

/** Values from a Java properties file, read once. */
class PropertiesProvider(file: File) : ConfigProvider() {
    private val properties = Properties().apply { file.reader().use { load(it) } }

    @Suppress("UNCHECKED_CAST")
    override fun <N> fetch(key: String, type: Type): N? =
        properties.getProperty(key)?.let { ConversionService.convert(it, type) } as N?
}
