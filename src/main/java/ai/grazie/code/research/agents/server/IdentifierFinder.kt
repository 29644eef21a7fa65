/*
 * Supplies a function object that maps a Kotlin syntax node to its first IDENTIFIER child, or null
 * when there is none.
 */
package ai.grazie.code.research.agents.server

import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.findFirstChild
import fleet.org.jetbrains.kotlin.lexer.KtTokens

internal object IdentifierFinder : (SyntaxNode) -> SyntaxNode? {
  override fun invoke(reference: SyntaxNode): SyntaxNode? {
    return reference.findFirstChild(KtTokens.IDENTIFIER)
  }
}
