/*
 * Predicate that returns true only for a syntax node whose type is the Python call expression
 * type.
 */
package ai.grazie.code.research.agents.server

import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.python.PyElementTypes

object IsPythonCallExpression : (SyntaxNode) -> Boolean {
    override fun invoke(node: SyntaxNode): Boolean {
        return node.type == PyElementTypes.CALL_EXPRESSION
    }
}
