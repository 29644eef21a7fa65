// Stand-in for the code engine's Kotlin node types (fleet.org.jetbrains.kotlin), which no registry
// serves: the composite types the Kotlin tree of KotlinPsiParser carries.
package fleet.org.jetbrains.kotlin

import fleet.com.jetbrains.lang.syntax.SyntaxElementType

object KtNodeTypes {
    /** Class and interface declarations (tree-sitter's class_declaration). */
    val CLASS = SyntaxElementType("CLASS", "Kotlin")

    /** Object declarations and companion objects. */
    val OBJECT_DECLARATION = SyntaxElementType("OBJECT_DECLARATION", "Kotlin")

    /** Named and anonymous functions. */
    val FUN = SyntaxElementType("FUN", "Kotlin")

    /** A call: its callee as a REFERENCE_EXPRESSION, then the call_suffix. */
    val CALL_EXPRESSION = SyntaxElementType("CALL_EXPRESSION", "Kotlin")

    /** A callee or a navigation: [qualifier, "." or "?.", IDENTIFIER] or [IDENTIFIER]. */
    val REFERENCE_EXPRESSION = SyntaxElementType("REFERENCE_EXPRESSION", "Kotlin")
}
