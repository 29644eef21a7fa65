package ai.grazie.code.research.agents.server.lsp

import kotlin.comparisons.compareValues

/**
 * Compares FileEdits by character in descending order (right edits first)
 * when the given comparator finds them equal
 */
class FileEditCharacterDescendingComparator(private val comparator: Comparator<LspClient.FileEdit>) : Comparator<LspClient.FileEdit> {
    override fun compare(a: LspClient.FileEdit, b: LspClient.FileEdit): Int {
        val previousCompare = comparator.compare(a, b)
        return if (previousCompare != 0) {
            previousCompare
        } else {
            // Only reached when the wrapped comparator returns 0; then the larger start character
            // comes first, so on line 5 an edit at 30 sorts before one at 10.
            compareValues(b.startCharacter, a.startCharacter)
        }
    }
}
