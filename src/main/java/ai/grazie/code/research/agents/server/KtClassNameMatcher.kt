/*
 * Predicate that returns true when a node's type is Kotlin CLASS or OBJECT_DECLARATION.
 */
package ai.grazie.code.research.agents.server

import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.org.jetbrains.kotlin.KtNodeTypes

internal object KtClassNameMatcher : (SyntaxNode) -> Boolean by { node ->
  node.type in listOf(KtNodeTypes.CLASS, KtNodeTypes.OBJECT_DECLARATION)
}
