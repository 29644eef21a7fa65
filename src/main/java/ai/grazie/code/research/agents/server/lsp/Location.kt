/*
 * Pairs a file path with a range inside that file, as one serializable value.
 */
package ai.grazie.code.research.agents.server.lsp

import ai.grazie.code.files.model.DocumentProvider
import kotlinx.serialization.Serializable

/**
 * Serialization also needs the nested DocumentRange type to be serializable.
 */
@Serializable
data class Location(
    val filePath: String,
    val range: DocumentProvider.DocumentRange,
)
