/*
 * Defines the optional agent-version label, defaulting to "0" and copied into MDC, with a typed
 * LabelsStorage property accessor.
 */
package ai.grazie.cloud.labels

object GrazieAgentVersionLabel : Label<String> {
    override val name = "grazie_agent_version"
    override val defaultValue = "0"
    override val required = false
    override val putInMDC: Boolean = true

    var LabelsStorage.grazieAgentVersion: String
        get() = get(GrazieAgentVersionLabel)
        set(agent) = set(GrazieAgentVersionLabel, agent)
}
