// Stand-in for the code engine's JavaScript (JSX) parser (fleet.com.intellij.javascript), which no
// registry serves: tree-sitter's JavaScript grammar, JSX included (io.github.bonede:tree-sitter-javascript),
// shaped as SyntaxNode describes.
package fleet.com.intellij.javascript

import fleet.com.jetbrains.lang.parsing.builder.TreeSitterPsiParser
import org.treesitter.TreeSitterJavascript

class JsxPsiParser : TreeSitterPsiParser(SHAPE) {
    private companion object {
        val SHAPE = jsShape("JavaScript", lazy { TreeSitterJavascript() })
    }
}
