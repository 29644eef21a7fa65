// Stand-in for the Rust plugin's parser (org.rust.lang), which no registry serves: tree-sitter's Rust
// grammar (io.github.bonede:tree-sitter-rust), shaped as SyntaxNode describes.
package org.rust.lang

import fleet.com.jetbrains.lang.parsing.builder.TreeShape
import fleet.com.jetbrains.lang.parsing.builder.TreeSitterPsiParser
import fleet.com.jetbrains.lang.syntax.SyntaxElementType
import org.treesitter.TreeSitterRust

/** The element types the Rust tree names; other kinds get types named after the kind. */
object RustElementTypes {
    /** identifier, field_identifier, type_identifier, shorthand_field_identifier. */
    val IDENTIFIER = SyntaxElementType("IDENTIFIER", "Rust")
}

class RustPsiParser : TreeSitterPsiParser(SHAPE) {
    private companion object {
        val SHAPE = TreeShape(
            language = "Rust",
            grammar = lazy { TreeSitterRust() },
            identifier = RustElementTypes.IDENTIFIER,
            types = emptyMap(),
            identifierKinds = setOf("identifier", "field_identifier", "type_identifier", "shorthand_field_identifier"),
        )
    }
}
