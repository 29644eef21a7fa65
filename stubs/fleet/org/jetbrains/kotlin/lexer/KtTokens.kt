// Stand-in for the code engine's Kotlin token types (fleet.org.jetbrains.kotlin.lexer), which no
// registry serves: the token types the Kotlin tree of KotlinPsiParser carries.
package fleet.org.jetbrains.kotlin.lexer

import fleet.com.jetbrains.lang.syntax.SyntaxElementType

object KtTokens {
    /** tree-sitter's simple_identifier and type_identifier. */
    val IDENTIFIER = SyntaxElementType("IDENTIFIER", "Kotlin")
}
