/*
 * Exposes a syntax node's text as a function object, usable wherever a (SyntaxNode) -> String is
 * expected.
 */
package ai.grazie.code.research.agents.server

import ai.grazie.code.insight.psi.getTextAsStr

import fleet.com.jetbrains.lang.syntax.SyntaxNode

internal object NodeTextGetter : (SyntaxNode) -> String {
  override fun invoke(node: SyntaxNode): String {
    return node.getTextAsStr()
  }
}
