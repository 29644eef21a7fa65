// Stand-in for the code engine's Python token types (fleet.com.jetbrains.python), which no registry
// serves: the token types the Python tree of PythonPsiParser carries.
package fleet.com.jetbrains.python

import fleet.com.jetbrains.lang.syntax.SyntaxElementType

object PyTokenTypes {
    /** tree-sitter's identifier. */
    val IDENTIFIER = SyntaxElementType("IDENTIFIER", "Python")
}
