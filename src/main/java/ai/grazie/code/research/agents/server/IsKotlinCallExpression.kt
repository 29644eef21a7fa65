/*
 * Predicate that returns true only for a syntax node whose type is the Kotlin call expression
 * type.
 */
package ai.grazie.code.research.agents.server

import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.org.jetbrains.kotlin.KtNodeTypes

object IsKotlinCallExpression : (SyntaxNode) -> Boolean {
    override fun invoke(node: SyntaxNode): Boolean {
        return node.type == KtNodeTypes.CALL_EXPRESSION
    }
}
