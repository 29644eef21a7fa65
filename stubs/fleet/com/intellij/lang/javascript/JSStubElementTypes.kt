// Stand-in for the code engine's JavaScript stub element types (fleet.com.intellij.lang.javascript),
// which no registry serves: the function and class types the JavaScript and TypeScript trees carry.
package fleet.com.intellij.lang.javascript

import fleet.com.jetbrains.lang.syntax.SyntaxElementType

object JSStubElementTypes {
    /**
     * Function declarations, generator functions, function expressions and class methods; arrow
     * functions are not, as they carry no name.
     */
    val FUNCTION = SyntaxElementType("FUNCTION", "JavaScript")

    /** The same type as [FUNCTION]: these trees do not tell declarations from other functions. */
    val FUNCTION_DECLARATION = FUNCTION

    /** The same type as JSElementTypes.ES6_CLASS. */
    val TYPESCRIPT_CLASS = JSElementTypes.ES6_CLASS
}
