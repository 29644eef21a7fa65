/*
 * Takes a Kotlin call node and returns its first child of the reference expression type, or null
 * when none is found.
 */
package ai.grazie.code.research.agents.server

import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.findFirstChild
import fleet.org.jetbrains.kotlin.KtNodeTypes

object KotlinReferenceOfCall : (SyntaxNode) -> SyntaxNode? {
    override fun invoke(call: SyntaxNode): SyntaxNode? {
        return call.findFirstChild(KtNodeTypes.REFERENCE_EXPRESSION)
    }
}
