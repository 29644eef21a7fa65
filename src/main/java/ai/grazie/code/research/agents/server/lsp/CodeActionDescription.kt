/*
 * A serializable record holding a code action's title, kind and command.
 */
package ai.grazie.code.research.agents.server.lsp

import kotlinx.serialization.Serializable

@Serializable
data class CodeActionDescription(val title: String, val kind: String, val command: String)
