/*
 * Returns the text of a node's first Python identifier child as a String, or null when no such
 * child exists, since the safe call skips text extraction.
 */
package ai.grazie.code.research.agents.server

import ai.grazie.code.insight.psi.getTextAsStr

import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.findFirstChild
import fleet.com.jetbrains.python.PyTokenTypes

object PythonIdentifierText : (SyntaxNode) -> String? {
    override fun invoke(node: SyntaxNode): String? {
        return node.findFirstChild(PyTokenTypes.IDENTIFIER)?.getTextAsStr()
    }
}
