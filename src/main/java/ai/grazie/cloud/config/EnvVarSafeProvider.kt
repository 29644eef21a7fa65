/*
 * Resolves configuration keys from environment variables, returning null for absent ones and
 * converting found strings to the requested type.
 */
package ai.grazie.cloud.config

import java.lang.reflect.Type
import java.util.Locale

import tanvd.konfy.conversion.ConversionService
import tanvd.konfy.provider.ConfigProvider

class EnvVarSafeProvider(
    private val convert: (String, Type) -> Any? = ConversionService::convert
) : ConfigProvider() {

    override fun <N> fetch(key: String, type: Type): N? {
        @Suppress("UNCHECKED_CAST")
        return names(key)
            .firstNotNullOfOrNull { System.getenv(it) }
            ?.let { value -> convert(value, type) } as N?
    }

    /**
     * For example, "db.max-pool" tries db_max_pool, DB_MAX_POOL, then db_max_pool again, and fetch
     * returns the first variable that is set.
     */
    private fun names(key: String): List<String> {
        val standard = key
            .replace(".", "_")
            .replace("-", "_")

        val upper = standard.uppercase(Locale.getDefault())
        val lower = standard.lowercase(Locale.getDefault())

        return listOf(standard, upper, lower)
    }
}
