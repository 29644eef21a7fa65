/*
 * Predicate that returns true when a node's type equals the Python FUNCTION_DECLARATION element
 * type.
 */
package ai.grazie.code.research.agents.server

import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.python.PyElementTypes

internal object PyFunctionNodeMatcher : (SyntaxNode) -> Boolean by { node ->
  node.type == PyElementTypes.FUNCTION_DECLARATION
}
