/*
 * Adds ConfigView delegates that read an Int setting and expose it as a Duration in hours or
 * minutes, passing integer as the fallback; a stored 3 read through hours becomes
 * Duration.hours(3).
 */
package ai.grazie.cloud.config

import ai.grazie.utils.mpp.time.Duration
import tanvd.konfy.ConfigView
import tanvd.konfy.provider.ConfigProvider

fun <R> ConfigView.hours(key: String? = null, integer: Int? = null): ConfigProvider.PropertyProvider<R, Int, Duration> =
    ConfigProvider.PropertyProvider(provider, key, { integer }, { it: Int -> Duration.hours(it) }, Int::class)

fun <R> ConfigView.minutes(key: String? = null, integer: Int? = null): ConfigProvider.PropertyProvider<R, Int, Duration> =
    ConfigProvider.PropertyProvider(provider, key, { integer }, { it: Int -> Duration.minutes(it) }, Int::class)
