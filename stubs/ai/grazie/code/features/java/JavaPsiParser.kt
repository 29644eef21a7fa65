// Stand-in for the code engine's Java parser (ai.grazie.code.features.java), which no registry
// serves: tree-sitter's Java grammar (io.github.bonede:tree-sitter-java), shaped as SyntaxNode describes.
package ai.grazie.code.features.java

import fleet.com.intellij.psi.java.JavaTokenType
import fleet.com.intellij.psi.java.impl.source.tree.JavaElementType
import fleet.com.jetbrains.lang.parsing.builder.TreeShape
import fleet.com.jetbrains.lang.parsing.builder.TreeSitterPsiParser
import org.treesitter.TreeSitterJava

class JavaPsiParser : TreeSitterPsiParser(SHAPE) {
    private companion object {
        val SHAPE = TreeShape(
            language = "Java",
            grammar = lazy { TreeSitterJava() },
            identifier = JavaTokenType.IDENTIFIER,
            reference = JavaElementType.REFERENCE_EXPRESSION,
            types = mapOf(
                "class_declaration" to JavaElementType.CLASS,
                "interface_declaration" to JavaElementType.CLASS,
                "enum_declaration" to JavaElementType.CLASS,
                "record_declaration" to JavaElementType.CLASS,
                "annotation_type_declaration" to JavaElementType.CLASS,
                "method_declaration" to JavaElementType.METHOD,
                "constructor_declaration" to JavaElementType.METHOD,
                "method_invocation" to JavaElementType.METHOD_CALL_EXPRESSION,
            ),
            identifierKinds = setOf("identifier"),
            memberKinds = setOf("field_access"),
            splitCallKinds = setOf("method_invocation"),
        )
    }
}
