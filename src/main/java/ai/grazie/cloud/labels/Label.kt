/*
 * Describes a label key: its name, default, whether required and whether exported to MDC.
 */
package ai.grazie.cloud.labels

interface Label<T> {
    val name: String

    val defaultValue: T?
        get() = null

    val required: Boolean
        get() = true

    val putInMDC: Boolean
        get() = false
}
