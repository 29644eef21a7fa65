package ai.grazie.code.research.agents.server.lsp

import kotlin.comparisons.compareValues

import org.eclipse.lsp4j.TextEdit

/**
 * Compares TextEdits by character in descending order (right edits first)
 * when the given comparator finds them equal
 */
class TextEditCharacterDescendingComparator(private val comparator: Comparator<TextEdit>) : Comparator<TextEdit> {
    override fun compare(a: TextEdit, b: TextEdit): Int {
        val previousCompare = comparator.compare(a, b)
        return if (previousCompare != 0) {
            previousCompare
        } else {
            // Ties on the wrapped comparator fall back to start character, right first: on one
            // line, character 20 sorts before 4, so applying edits in this order leaves earlier
            // offsets unshifted.
            compareValues(b.range.start.character, a.range.start.character)
        }
    }
}
