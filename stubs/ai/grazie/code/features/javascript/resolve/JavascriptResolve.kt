// Stand-in for the code engine's JavaScript symbol collector and in-file resolver
// (ai.grazie.code.features.javascript.resolve), which no registry serves: JavaScript declarations and scopes read
// off the tree-sitter grammar's node kinds and fields.
package ai.grazie.code.features.javascript.resolve

import ai.grazie.code.features.resolve.SyntaxDeclarations
import ai.grazie.code.features.resolve.SyntaxLocalResolveProvider
import ai.grazie.code.features.resolve.SyntaxSymbolCollector
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.insight.psi.fleet.CachedSyntaxNodeProvider

/** JavaScript (tree-sitter-javascript). */
internal val JavascriptDeclarations = SyntaxDeclarations(
    declarations = mapOf(
        "class_declaration" to "name", "class" to "name", "function_declaration" to "name",
        "generator_function_declaration" to "name", "method_definition" to "name", "variable_declarator" to "name",
        "field_definition" to "property", "assignment_pattern" to "left", "rest_pattern" to null,
    ),
    innerDeclarations = mapOf("arrow_function" to "parameter", "for_in_statement" to "left"),
    parameterLists = setOf("formal_parameters"),
    containerScopes = setOf("program", "class_body"),
    localScopes = setOf(
        "function_declaration", "generator_function_declaration", "function_expression",
        "generator_function", "arrow_function", "method_definition", "statement_block", "for_statement",
        "for_in_statement", "catch_clause", "class_static_block",
    ),
)

/** The JavaScript declarations of a file outside functions, for the project index. */
class JavascriptSymbolCollector<P>(
    languageProvider: LanguageProvider<P>,
    @Suppress("UNUSED_PARAMETER") documentProvider: DocumentProvider<P>,
    syntaxNodeProvider: CachedSyntaxNodeProvider<P>,
) : SyntaxSymbolCollector<P>(Language.javaScript, JavascriptDeclarations, languageProvider, syntaxNodeProvider)

/** Resolves a JavaScript identifier among the declarations of its own file visible where it stands. */
class JavascriptLocalResolveProvider<P>(
    languageProvider: LanguageProvider<P>,
    @Suppress("UNUSED_PARAMETER") documentProvider: DocumentProvider<P>,
    syntaxNodeProvider: CachedSyntaxNodeProvider<P>,
) : SyntaxLocalResolveProvider<P>(Language.javaScript, JavascriptDeclarations, languageProvider, syntaxNodeProvider)
