/*
 * Takes a Python reference node and returns its first child of the Python identifier token type,
 * or null when none is found.
 */
package ai.grazie.code.research.agents.server

import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.findFirstChild
import fleet.com.jetbrains.python.PyTokenTypes

object PythonIdentifierOfReference : (SyntaxNode) -> SyntaxNode? {
    override fun invoke(reference: SyntaxNode): SyntaxNode? {
        return reference.findFirstChild(PyTokenTypes.IDENTIFIER)
    }
}
