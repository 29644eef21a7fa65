// Stand-in for the code engine's Java element types (fleet.com.intellij.psi.java.impl.source.tree),
// which no registry serves: the composite types the Java tree of JavaPsiParser carries.
package fleet.com.intellij.psi.java.impl.source.tree

import fleet.com.jetbrains.lang.syntax.SyntaxElementType

object JavaElementType {
    /** class, interface, enum, record and annotation type declarations. */
    val CLASS = SyntaxElementType("CLASS", "Java")

    /** Method and constructor declarations. */
    val METHOD = SyntaxElementType("METHOD", "Java")

    /** tree-sitter's method_invocation, its callee grouped into a REFERENCE_EXPRESSION. */
    val METHOD_CALL_EXPRESSION = SyntaxElementType("METHOD_CALL_EXPRESSION", "Java")

    /** A callee or a field access: [qualifier, ".", IDENTIFIER] or [IDENTIFIER]. */
    val REFERENCE_EXPRESSION = SyntaxElementType("REFERENCE_EXPRESSION", "Java")
}
