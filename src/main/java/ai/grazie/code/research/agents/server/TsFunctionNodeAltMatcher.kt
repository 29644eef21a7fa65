/*
 * Predicate that returns true when a syntax node's type equals the JavaScript FUNCTION_DECLARATION
 * stub element type.
 */
package ai.grazie.code.research.agents.server

import fleet.com.intellij.lang.javascript.JSStubElementTypes
import fleet.com.jetbrains.lang.syntax.SyntaxNode

internal object TsFunctionNodeAltMatcher : (SyntaxNode) -> Boolean by { node ->
  node.type == JSStubElementTypes.FUNCTION_DECLARATION
}
