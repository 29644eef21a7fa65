// Stand-in for the code engine's Python element types (fleet.com.jetbrains.python), which no registry
// serves: the composite types the Python tree of PythonPsiParser carries.
package fleet.com.jetbrains.python

import fleet.com.jetbrains.lang.syntax.SyntaxElementType

object PyElementTypes {
    /** tree-sitter's class_definition. */
    val CLASS_DECLARATION = SyntaxElementType("CLASS_DECLARATION", "Python")

    /** tree-sitter's function_definition, methods and nested functions included. */
    val FUNCTION_DECLARATION = SyntaxElementType("FUNCTION_DECLARATION", "Python")

    /** tree-sitter's call: its callee as a REFERENCE_EXPRESSION, then the argument_list. */
    val CALL_EXPRESSION = SyntaxElementType("CALL_EXPRESSION", "Python")

    /** A callee or an attribute: [qualifier, ".", IDENTIFIER] or [IDENTIFIER]. */
    val REFERENCE_EXPRESSION = SyntaxElementType("REFERENCE_EXPRESSION", "Python")
}
