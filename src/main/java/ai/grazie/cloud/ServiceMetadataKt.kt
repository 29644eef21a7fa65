/*
 * Reads the build number from the environment, falling back to "DEV" when unset.
 */
package ai.grazie.cloud

public val serviceVersion: String
    get() = System.getenv("TEAMCITY_BUILD_NUMBER") ?: "DEV"
