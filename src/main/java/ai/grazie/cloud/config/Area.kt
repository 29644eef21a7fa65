/*
 * Deployment areas; AreaConfig falls back to Global when none is configured.
 */
package ai.grazie.cloud.config

enum class Area {
    Global,
    China
}
