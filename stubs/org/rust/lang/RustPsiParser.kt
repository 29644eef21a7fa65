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

    /** A callee, a field_expression or a scoped_identifier: [qualifier, "." or "::", IDENTIFIER] or [IDENTIFIER]. */
    val REFERENCE_EXPRESSION = SyntaxElementType("REFERENCE_EXPRESSION", "Rust")

    /** tree-sitter's call_expression. */
    val CALL_EXPRESSION = SyntaxElementType("CALL_EXPRESSION", "Rust")
}

class RustPsiParser : TreeSitterPsiParser(SHAPE) {
    private companion object {
        val SHAPE = TreeShape(
            language = "Rust",
            grammar = lazy { TreeSitterRust() },
            identifier = RustElementTypes.IDENTIFIER,
            reference = RustElementTypes.REFERENCE_EXPRESSION,
            types = mapOf("call_expression" to RustElementTypes.CALL_EXPRESSION),
            identifierKinds = setOf("identifier", "field_identifier", "type_identifier", "shorthand_field_identifier"),
            memberKinds = setOf("field_expression", "scoped_identifier"),
            callKinds = setOf("call_expression"),
            calleeField = "function",
        )
    }
}
