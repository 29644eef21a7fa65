/*
 * Predicate that returns true only for a syntax node whose type is the Java method call expression
 * type.
 */
package ai.grazie.code.research.agents.server

import fleet.com.intellij.psi.java.impl.source.tree.JavaElementType
import fleet.com.jetbrains.lang.syntax.SyntaxNode

object IsJavaMethodCall : (SyntaxNode) -> Boolean {
    override fun invoke(node: SyntaxNode): Boolean {
        return node.type == JavaElementType.METHOD_CALL_EXPRESSION
    }
}
