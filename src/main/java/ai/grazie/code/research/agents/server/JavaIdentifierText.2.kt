package ai.grazie.code.research.agents.server

import ai.grazie.code.insight.psi.getTextAsStr

import fleet.com.intellij.psi.java.JavaTokenType
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.findFirstChild

/**
 * Yields the first Java identifier child's text, or null if the node carries no identifier.
 */
object JavaIdentifierText : (SyntaxNode) -> String? {
    override fun invoke(it: SyntaxNode): String? {
        return it.findFirstChild(JavaTokenType.IDENTIFIER)?.getTextAsStr()
    }
}
