// Part of the stand-ins for the code engine's JavaScript and TypeScript parsers
// (fleet.com.intellij.javascript), which no registry serves: the tree shape both share.
package fleet.com.intellij.javascript

import fleet.com.intellij.lang.javascript.JSElementTypes
import fleet.com.intellij.lang.javascript.JSStubElementTypes
import fleet.com.intellij.lang.javascript.JSTokenTypes
import fleet.com.jetbrains.lang.parsing.builder.TreeShape
import org.treesitter.TSLanguage

internal fun jsShape(language: String, grammar: Lazy<TSLanguage>) = TreeShape(
    language = language,
    grammar = grammar,
    identifier = JSTokenTypes.IDENTIFIER,
    types = mapOf(
        "class_declaration" to JSElementTypes.ES6_CLASS,
        "abstract_class_declaration" to JSElementTypes.ES6_CLASS,
        "class" to JSElementTypes.ES6_CLASS,
        "function_declaration" to JSStubElementTypes.FUNCTION,
        "generator_function_declaration" to JSStubElementTypes.FUNCTION,
        "function_expression" to JSStubElementTypes.FUNCTION,
        "generator_function" to JSStubElementTypes.FUNCTION,
        "method_definition" to JSStubElementTypes.FUNCTION,
    ),
    identifierKinds = setOf(
        "identifier", "property_identifier", "type_identifier", "private_property_identifier",
        "shorthand_property_identifier", "shorthand_property_identifier_pattern", "statement_identifier",
    ),
)
