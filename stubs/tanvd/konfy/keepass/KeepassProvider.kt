// Stand-in for the konfy configuration library's KeePass provider (tanvd.konfy.keepass), which no
// registry serves: hands the reading of the .kdbx file on to KeePassJava2. A key names an entry by
// its title, or by its group path and title joined with dots; the value is the entry's password.
package tanvd.konfy.keepass

import java.io.File
import java.lang.reflect.Type
import org.linguafranca.pwdb.Group
import org.linguafranca.pwdb.kdbx.KdbxCreds
import org.linguafranca.pwdb.kdbx.dom.DomDatabaseWrapper
import tanvd.konfy.conversion.ConversionService
import tanvd.konfy.provider.ConfigProvider

class KeepassProvider(file: File, password: String) : ConfigProvider() {
    private val values: Map<String, String> = buildMap {
        val database = file.inputStream().use { DomDatabaseWrapper.load(KdbxCreds(password.toByteArray()), it) }
        fun collect(group: Group<*, *, *, *>, prefix: String) {
            for (entry in group.entries) {
                val password = entry.password ?: continue
                putIfAbsent(entry.title, password)
                putIfAbsent(prefix + entry.title, password)
            }
            for (child in group.groups) collect(child, prefix + child.name + ".")
        }
        collect(database.rootGroup, "")
    }

    @Suppress("UNCHECKED_CAST")
    override fun <N> fetch(key: String, type: Type): N? = values[key]?.let { ConversionService.convert(it, type) } as N?
}
