/*
 * Tags each incoming call with the configured area by writing it into that call's label storage.
 */
package ai.grazie.cloud

import ai.grazie.cloud.config.AreaConfig
import ai.grazie.cloud.labels.AreaLabel
import ai.grazie.cloud.labels.labelsStorage
import io.ktor.server.application.createApplicationPlugin
import io.ktor.server.application.hooks.CallSetup

internal val GlobalLabelsPlugin = createApplicationPlugin("LabelPlugin") {
    // CallSetup fires at the start of every call, before handlers run.
    on(CallSetup) { call ->
        with(AreaLabel) { call.labelsStorage.area = AreaConfig.area }
    }
}
