/*
 * Predicate that returns true when a node's type equals the Python CLASS_DECLARATION element type.
 */
package ai.grazie.code.research.agents.server

import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.python.PyElementTypes

internal object PyClassNodeMatcher : (SyntaxNode) -> Boolean by { node ->
  node.type == PyElementTypes.CLASS_DECLARATION
}
