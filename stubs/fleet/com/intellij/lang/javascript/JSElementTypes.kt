// Stand-in for the code engine's JavaScript element types (fleet.com.intellij.lang.javascript), which
// no registry serves: the composite types the JavaScript and TypeScript trees of JsxPsiParser and
// TxPsiParser carry.
package fleet.com.intellij.lang.javascript

import fleet.com.jetbrains.lang.syntax.SyntaxElementType

object JSElementTypes {
    /** Class declarations and class expressions, abstract TypeScript classes included. */
    val ES6_CLASS = SyntaxElementType("ES6_CLASS", "JavaScript")
}
