/*
 * Predicate that returns true when a node's type equals Kotlin's FUN node type.
 */
package ai.grazie.code.research.agents.server

import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.org.jetbrains.kotlin.KtNodeTypes

internal object KtFunNodeMatcher : (SyntaxNode) -> Boolean by { node -> node.type == KtNodeTypes.FUN }
