// Stand-in for the code engine's TypeScript parser (fleet.com.intellij.javascript), which no registry
// serves: tree-sitter's TSX grammar, which reads plain TypeScript too (io.github.bonede:tree-sitter-tsx),
// shaped as SyntaxNode describes, with the same element types as JsxPsiParser.
package fleet.com.intellij.javascript

import fleet.com.jetbrains.lang.parsing.builder.TreeSitterPsiParser
import org.treesitter.TreeSitterTsx

class TxPsiParser : TreeSitterPsiParser(SHAPE) {
    private companion object {
        val SHAPE = jsShape("TypeScript", lazy { TreeSitterTsx() })
    }
}
