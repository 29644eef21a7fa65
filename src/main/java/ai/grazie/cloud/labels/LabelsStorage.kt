package ai.grazie.cloud.labels

import java.util.HashMap

/**
 * Labels storage per call
 *
 * @property labels Initiated labels
 */
class LabelsStorage {
    val labels = HashMap<Label<*>, Any?>()

    /**
     * Sets given [value] into the storage
     *
     * @param value sets value for the label
     */
    fun <T> set(label: Label<T>, value: T) {
        labels[label] = value
    }

    /**
     * Gets value for [label] from the storage
     *
     * @throws IllegalStateException label is not present in the storage
     */
    fun <T> get(label: Label<T>): T {
        @Suppress("UNCHECKED_CAST") // It's guaranteed that labels are correct by construction
        return if (labels.containsKey(label)) {
            labels[label] as T
        } else {
            error("Label ${label.name} not found in context, it must be set during execution or have default value in MetricContext")
        }
    }

    @Suppress("UNCHECKED_CAST") // It's guaranteed that labels are correct by construction
    fun <T> getOrNull(label: Label<T>): T? = labels[label] as T?
}
