/*
 * Serializable record holding a signature's text, documentation, parameter strings and detail.
 */
package ai.grazie.code.research.agents.server.lsp

import kotlinx.serialization.Serializable

@Serializable
data class SignatureInfo(
    val signature: String,
    val documentation: String,
    val parameters: List<String>,
    val detail: String
)
