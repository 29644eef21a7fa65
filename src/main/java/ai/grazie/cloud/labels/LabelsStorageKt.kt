/*
 * Gives each Ktor call one LabelsStorage kept in its attributes, and runs coroutine blocks with
 * the stored MDC-exported labels as the logging context.
 */
@file:JvmName("LabelsStorageKt")

package ai.grazie.cloud.labels

import io.ktor.server.application.ApplicationCall
import io.ktor.util.AttributeKey

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.slf4j.MDCContext

suspend fun <T> LabelsStorage.withLabelsInMDC(block: suspend CoroutineScope.() -> T): T {
    val labelsMDCContext = labels
        .filterKeys { it.putInMDC }
        .mapNotNull {
            // Null values are dropped, so a label stored as null leaves its MDC key absent.
            if (it.value != null) {
                it.key.name to it.value.toString()
            } else null
        }
        .toMap()
        .let(::MDCContext)

    return withContext(labelsMDCContext, block)
}

private val labelsStorageKey = AttributeKey<LabelsStorage>("labelsStorage")

val ApplicationCall.labelsStorage: LabelsStorage
    get() = attributes.computeIfAbsent(labelsStorageKey) {
        LabelsStorage()
    }
