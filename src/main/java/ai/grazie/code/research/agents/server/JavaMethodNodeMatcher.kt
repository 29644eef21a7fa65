/*
 * Predicate that returns true when a syntax node's type equals the Java METHOD element type.
 */
package ai.grazie.code.research.agents.server

import fleet.com.intellij.psi.java.impl.source.tree.JavaElementType
import fleet.com.jetbrains.lang.syntax.SyntaxNode

internal object JavaMethodNodeMatcher : (SyntaxNode) -> Boolean by { node -> node.type == JavaElementType.METHOD }
