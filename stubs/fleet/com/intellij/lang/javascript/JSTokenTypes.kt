// Stand-in for the code engine's JavaScript token types (fleet.com.intellij.lang.javascript), which no
// registry serves: the token types the JavaScript and TypeScript trees carry.
package fleet.com.intellij.lang.javascript

import fleet.com.jetbrains.lang.syntax.SyntaxElementType

object JSTokenTypes {
    /** tree-sitter's identifier, property_identifier, type_identifier and the like. */
    val IDENTIFIER = SyntaxElementType("IDENTIFIER", "JavaScript")
}
