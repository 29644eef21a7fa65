/*
 * Orders TextEdits by start line, highest first. Edits on the same line compare as equal.
 */
package ai.grazie.code.research.agents.server.lsp

import kotlin.comparisons.compareValues

import org.eclipse.lsp4j.TextEdit

class TextEditLineDescendingComparator : Comparator<TextEdit> {
    override fun compare(a: TextEdit, b: TextEdit): Int {
        return compareValues(b.range.start.line, a.range.start.line)
    }
}
