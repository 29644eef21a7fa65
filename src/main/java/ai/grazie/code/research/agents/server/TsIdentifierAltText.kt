/*
 * Gets a node's name text by calling findFirstChild with the JavaScript IDENTIFIER token type; the
 * safe call returns null when no such child is found.
 */
package ai.grazie.code.research.agents.server

import ai.grazie.code.insight.psi.getTextAsStr
import fleet.com.intellij.lang.javascript.JSTokenTypes
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.findFirstChild

internal object TsIdentifierAltText : (SyntaxNode) -> String? by { node ->
  node.findFirstChild(JSTokenTypes.IDENTIFIER)?.getTextAsStr()
}
