/*
 * Predicate that returns true only for a syntax node whose type is the JavaScript function
 * declaration type.
 */
package ai.grazie.code.research.agents.server

import fleet.com.intellij.lang.javascript.JSStubElementTypes
import fleet.com.jetbrains.lang.syntax.SyntaxNode

object IsJsFunction : (SyntaxNode) -> Boolean {
    override fun invoke(node: SyntaxNode): Boolean {
        return node.type == JSStubElementTypes.FUNCTION_DECLARATION
    }
}
