/*
 * Describes a service by name and type, with version defaulting to serviceVersion.
 */
package ai.grazie.cloud

public interface ServiceMetadata {
    public val serviceName: String
    public val serviceType: String

    public val version: String
        get() = serviceVersion
}
