/*
 * Builds a delegate that reads a whole number of hours from configuration and turns it into a
 * Duration, so a value of 3 becomes Duration.hours(3).
 */
package ai.grazie.cloud.config

import ai.grazie.utils.mpp.time.Duration
import tanvd.konfy.ConfigView
import tanvd.konfy.provider.ConfigProvider

public inline fun <R> ConfigView.providedDurationHours(key: String? = null, duration: Duration? = null): ConfigProvider.PropertyProvider<R, Int, Duration> =
    provider.provided<R, Int, Duration>(key, default = duration?.hours) { Duration.hours(it) }
