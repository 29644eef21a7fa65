// Stand-in for the utils library's multiplatform time types (ai.grazie.utils.mpp.time), which no
// registry serves: a millisecond duration and a wall-clock timestamp.
package ai.grazie.utils.mpp.time

data class Duration(val millis: Long) {
    val seconds: Long get() = millis / 1000
    /** Whole hours, rounded down. */
    val hours: Int get() = (millis / 3_600_000).toInt()

    fun plus(other: Duration): Duration = Duration(millis + other.millis)
    fun less(other: Duration): Boolean = millis < other.millis
    fun greaterOrEqual(other: Duration): Boolean = millis >= other.millis

    override fun toString(): String = "${millis}ms"

    companion object {
        fun millis(value: Int): Duration = Duration(value.toLong())
        fun minutes(value: Int): Duration = Duration(value * 60_000L)
        fun hours(value: Int): Duration = Duration(value * 3_600_000L)
    }
}

data class Timestamp(val millis: Long) {
    companion object {
        fun now(): Timestamp = Timestamp(System.currentTimeMillis())
    }
}
