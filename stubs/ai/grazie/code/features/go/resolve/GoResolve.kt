// Stand-in for the code engine's Go symbol collector and in-file resolver
// (ai.grazie.code.features.go.resolve), which no registry serves: Go declarations and scopes read
// off the tree-sitter grammar's node kinds and fields.
package ai.grazie.code.features.go.resolve

import ai.grazie.code.features.resolve.SyntaxDeclarations
import ai.grazie.code.features.resolve.SyntaxLocalResolveProvider
import ai.grazie.code.features.resolve.SyntaxSymbolCollector
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.insight.psi.fleet.CachedSyntaxNodeProvider

/** Go (tree-sitter-go): a declaration may name several identifiers under one field. */
internal val GoDeclarations = SyntaxDeclarations(
    declarations = mapOf(
        "function_declaration" to "name", "method_declaration" to "name", "type_spec" to "name",
        "type_alias" to "name", "var_spec" to "name", "const_spec" to "name", "short_var_declaration" to "left",
        "parameter_declaration" to "name", "variadic_parameter_declaration" to "name", "field_declaration" to "name",
        "method_elem" to "name", "range_clause" to "left",
    ),
    containerScopes = setOf("source_file"),
    localScopes = setOf(
        "function_declaration", "method_declaration", "func_literal", "block", "for_statement", "if_statement",
        "expression_switch_statement", "type_switch_statement", "select_statement",
    ),
)

/** The Go declarations of a file outside functions, for the project index. */
class GoSymbolCollector<P>(
    languageProvider: LanguageProvider<P>,
    @Suppress("UNUSED_PARAMETER") documentProvider: DocumentProvider<P>,
    syntaxNodeProvider: CachedSyntaxNodeProvider<P>,
) : SyntaxSymbolCollector<P>(Language.go, GoDeclarations, languageProvider, syntaxNodeProvider)

/** Resolves a Go identifier among the declarations of its own file visible where it stands. */
class GoLocalResolveProvider<P>(
    languageProvider: LanguageProvider<P>,
    @Suppress("UNUSED_PARAMETER") documentProvider: DocumentProvider<P>,
    syntaxNodeProvider: CachedSyntaxNodeProvider<P>,
) : SyntaxLocalResolveProvider<P>(Language.go, GoDeclarations, languageProvider, syntaxNodeProvider)
