// Stand-in for the code engine's Java token types (fleet.com.intellij.psi.java), which no registry
// serves: the token types the Java tree of JavaPsiParser carries.
package fleet.com.intellij.psi.java

import fleet.com.jetbrains.lang.syntax.SyntaxElementType

object JavaTokenType {
    /** tree-sitter's identifier: names of classes, methods, variables and references. */
    val IDENTIFIER = SyntaxElementType("IDENTIFIER", "Java")
}
