// Stand-in for the code engine's Kotlin parser (fleet.org.jetbrains.kotlin), which no registry serves:
// tree-sitter's Kotlin grammar (io.github.bonede:tree-sitter-kotlin), shaped as SyntaxNode describes.
package fleet.org.jetbrains.kotlin

import fleet.com.jetbrains.lang.parsing.builder.TreeShape
import fleet.com.jetbrains.lang.parsing.builder.TreeSitterPsiParser
import fleet.org.jetbrains.kotlin.lexer.KtTokens
import org.treesitter.TreeSitterKotlin

class KotlinPsiParser : TreeSitterPsiParser(SHAPE) {
    private companion object {
        val SHAPE = TreeShape(
            language = "Kotlin",
            grammar = lazy { TreeSitterKotlin() },
            identifier = KtTokens.IDENTIFIER,
            reference = KtNodeTypes.REFERENCE_EXPRESSION,
            types = mapOf(
                "class_declaration" to KtNodeTypes.CLASS,
                "object_declaration" to KtNodeTypes.OBJECT_DECLARATION,
                "companion_object" to KtNodeTypes.OBJECT_DECLARATION,
                "function_declaration" to KtNodeTypes.FUN,
                "anonymous_function" to KtNodeTypes.FUN,
                "call_expression" to KtNodeTypes.CALL_EXPRESSION,
            ),
            identifierKinds = setOf("simple_identifier", "type_identifier"),
            memberKinds = setOf("navigation_expression"),
            dissolvedKinds = setOf("navigation_suffix"),
            callKinds = setOf("call_expression"),
        )
    }
}
