/*
 * Takes a Java reference node and returns its first child of the Java identifier token type, or
 * null when none is found.
 */
package ai.grazie.code.research.agents.server

import fleet.com.intellij.psi.java.JavaTokenType
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.findFirstChild

object JavaIdentifierOfReference : (SyntaxNode) -> SyntaxNode? {
    override fun invoke(reference: SyntaxNode): SyntaxNode? {
        return reference.findFirstChild(JavaTokenType.IDENTIFIER)
    }
}
