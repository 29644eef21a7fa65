/*
 * Exposes the allowed CORS origins as an array read from the key "cors.hosts".
 */
package ai.grazie.cloud.config

import tanvd.konfy.ConfigView
import tanvd.konfy.provided

object CorsConfig : ConfigView {
    val hosts: Array<String> by provided("cors.hosts")
}
