/*
 * Defines the optional agent-name label, copied into MDC, plus a LabelsStorage accessor whose
 * getter throws when no value was set.
 */
package ai.grazie.cloud.labels

object GrazieAgentNameLabel : Label<String> {
    override val name = "grazie_agent_name"
    override val defaultValue = "Unknown"
    override val required = false
    override val putInMDC: Boolean = true

    var LabelsStorage.grazieAgentName: String
        get() = get(GrazieAgentNameLabel)
        set(agent) = set(GrazieAgentNameLabel, agent)
}
