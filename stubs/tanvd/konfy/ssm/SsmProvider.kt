// Stand-in for the konfy configuration library's AWS Parameter Store provider (tanvd.konfy.ssm),
// which no registry serves and whose service is out of reach here: it finds nothing, so a chain
// falls through to its next provider.
package tanvd.konfy.ssm

import java.lang.reflect.Type
import tanvd.konfy.provider.ConfigProvider

class SsmProvider(private val prefix: String, private val separator: String) : ConfigProvider() {
    override fun <N> fetch(key: String, type: Type): N? = null
}
