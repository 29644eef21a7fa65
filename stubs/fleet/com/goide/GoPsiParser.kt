// Stand-in for the code engine's Go parser (fleet.com.goide), which no registry serves: tree-sitter's
// Go grammar (io.github.bonede:tree-sitter-go), shaped as SyntaxNode describes.
package fleet.com.goide

import fleet.com.jetbrains.lang.parsing.builder.TreeShape
import fleet.com.jetbrains.lang.parsing.builder.TreeSitterPsiParser
import fleet.com.jetbrains.lang.syntax.SyntaxElementType
import org.treesitter.TreeSitterGo

/** The element types the Go tree names; other kinds get types named after the kind. */
object GoElementTypes {
    /** identifier, field_identifier, type_identifier, package_identifier, label_name. */
    val IDENTIFIER = SyntaxElementType("IDENTIFIER", "Go")
}

class GoPsiParser : TreeSitterPsiParser(SHAPE) {
    private companion object {
        val SHAPE = TreeShape(
            language = "Go",
            grammar = lazy { TreeSitterGo() },
            identifier = GoElementTypes.IDENTIFIER,
            types = emptyMap(),
            identifierKinds = setOf("identifier", "field_identifier", "type_identifier", "package_identifier", "label_name"),
        )
    }
}
