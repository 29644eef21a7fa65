/*
 * Defines the area label, defaulting to Area.Global and copied into MDC, plus a typed
 * LabelsStorage accessor.
 */
package ai.grazie.cloud.labels

import ai.grazie.cloud.config.Area

object AreaLabel : Label<Area> {
    override val name = "area"
    override val defaultValue = Area.Global
    override val putInMDC: Boolean = true

    var LabelsStorage.area: Area
        get() = get(AreaLabel)
        set(area) = set(AreaLabel, area)
}
