/*
 * Supplies the service type and name that this agent service reports as metadata.
 */
package ai.grazie.code.research.agents.server

import ai.grazie.cloud.ServiceMetadata

object AgentServiceMetadata : ServiceMetadata {
    override val serviceType = "local"
    override val serviceName = "agent_service"
}
