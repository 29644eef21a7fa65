/*
 * Takes a Java call node and returns its first child of the reference expression type, or null,
 * ready for an identifier lookup.
 */
package ai.grazie.code.research.agents.server

import fleet.com.intellij.psi.java.impl.source.tree.JavaElementType
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.findFirstChild

object JavaReferenceOfCall : (SyntaxNode) -> SyntaxNode? {
    override fun invoke(call: SyntaxNode): SyntaxNode? {
        return call.findFirstChild(JavaElementType.REFERENCE_EXPRESSION)
    }
}
