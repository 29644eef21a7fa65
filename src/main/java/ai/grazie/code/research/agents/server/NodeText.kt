/*
 * Returns the whole text of any syntax node as a String, with no null case.
 */
package ai.grazie.code.research.agents.server

import ai.grazie.code.insight.psi.getTextAsStr

import fleet.com.jetbrains.lang.syntax.SyntaxNode

object NodeText : (SyntaxNode) -> String {
    override fun invoke(node: SyntaxNode): String {
        return node.getTextAsStr()
    }
}
