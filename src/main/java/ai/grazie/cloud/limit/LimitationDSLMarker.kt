/*
 * Marker that stops implicit use of outer receivers inside nested limit blocks.
 */
package ai.grazie.cloud.limit

@DslMarker
annotation class LimitationDSLMarker
