/*
 * Reads the secure-cookie switch from config, falling back to true.
 */
package ai.grazie.cloud.cookie

import tanvd.konfy.ConfigView
import tanvd.konfy.provided

object CookieConfig : ConfigView {
    val enabled: Boolean by provided("ktor.secure.cookie", true)
}
