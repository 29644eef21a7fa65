/*
 * Gets a node's name text by calling findFirstChild with the Python IDENTIFIER token; the safe
 * call returns null when no such child is found.
 */
package ai.grazie.code.research.agents.server

import ai.grazie.code.insight.psi.getTextAsStr
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.findFirstChild
import fleet.com.jetbrains.python.PyTokenTypes

internal object PyIdentifierText : (SyntaxNode) -> String? by { node ->
  node.findFirstChild(PyTokenTypes.IDENTIFIER)?.getTextAsStr()
}
