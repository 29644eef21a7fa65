/*
 * Predicate that returns true when a syntax node's type equals the TYPESCRIPT_CLASS stub element
 * type.
 */
package ai.grazie.code.research.agents.server

import fleet.com.intellij.lang.javascript.JSStubElementTypes
import fleet.com.jetbrains.lang.syntax.SyntaxNode

internal object TsClassNameMatcher : (SyntaxNode) -> Boolean by { node ->
  node.type == JSStubElementTypes.TYPESCRIPT_CLASS
}
