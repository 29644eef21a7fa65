// Stand-in for the code engine's Python parser (fleet.com.jetbrains.python), which no registry serves:
// tree-sitter's Python grammar (io.github.bonede:tree-sitter-python), shaped as SyntaxNode describes.
package fleet.com.jetbrains.python

import fleet.com.jetbrains.lang.parsing.builder.TreeShape
import fleet.com.jetbrains.lang.parsing.builder.TreeSitterPsiParser
import org.treesitter.TreeSitterPython

class PythonPsiParser : TreeSitterPsiParser(SHAPE) {
    private companion object {
        val SHAPE = TreeShape(
            language = "Python",
            grammar = lazy { TreeSitterPython() },
            identifier = PyTokenTypes.IDENTIFIER,
            reference = PyElementTypes.REFERENCE_EXPRESSION,
            types = mapOf(
                "class_definition" to PyElementTypes.CLASS_DECLARATION,
                "function_definition" to PyElementTypes.FUNCTION_DECLARATION,
                "call" to PyElementTypes.CALL_EXPRESSION,
            ),
            identifierKinds = setOf("identifier"),
            memberKinds = setOf("attribute"),
            callKinds = setOf("call"),
            calleeField = "function",
        )
    }
}
