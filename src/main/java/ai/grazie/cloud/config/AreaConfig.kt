/*
 * Reads the deployment area from the key "area", defaulting to Global when it is unset.
 */
package ai.grazie.cloud.config

import tanvd.konfy.ConfigView
import tanvd.konfy.provided

object AreaConfig : ConfigView {
    val area: Area by provided("area", Area.Global)
}
