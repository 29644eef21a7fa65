// Stand-in for the konfy configuration library's TOML provider (tanvd.konfy.toml), which no
// registry serves: hands the parsing on to tomlj and reads values by dotted key.
package tanvd.konfy.toml

import java.io.File
import java.lang.reflect.Type
import org.tomlj.Toml
import org.tomlj.TomlArray
import org.tomlj.TomlParseResult
import tanvd.konfy.conversion.ConversionService
import tanvd.konfy.provider.ConfigProvider

class TomlProvider(file: File) : ConfigProvider() {
    private val toml: TomlParseResult = Toml.parse(file.toPath()).also { result ->
        require(!result.hasErrors()) { "Invalid TOML in $file: ${result.errors().joinToString()}" }
    }

    @Suppress("UNCHECKED_CAST")
    override fun <N> fetch(key: String, type: Type): N? {
        // A quoted lookup finds keys written with dots inside one name; otherwise the dots walk tables.
        val value = toml.get(listOf(key)) ?: toml.get(key) ?: return null
        val text = when (value) {
            is TomlArray -> value.toList().joinToString(",")
            else -> value.toString()
        }
        return ConversionService.convert(text, type) as N?
    }
}
