package ai.grazie.code.research.agents.server.lsp

import kotlin.comparisons.compareValues

/**
 * Compares FileEdits by line number in descending order (later lines first)
 */
class FileEditLineDescendingComparator : Comparator<LspClient.FileEdit> {
    override fun compare(a: LspClient.FileEdit, b: LspClient.FileEdit): Int {
        // Swapped arguments give descending start lines, so the edit on line 12 comes before line
        // 3.
        return compareValues(b.startLine, a.startLine)
    }
}
