/*
 * Contract for anything whose configId selects its cloud.server settings.
 */
package ai.grazie.cloud.config

public interface Service {
    public val configId: String
}
