// Stand-in for the code engine's Rust symbol collector and in-file resolver
// (ai.grazie.code.features.rust.resolve), which no registry serves: Rust declarations and scopes read
// off the tree-sitter grammar's node kinds and fields.
package ai.grazie.code.features.rust.resolve

import ai.grazie.code.features.resolve.SyntaxDeclarations
import ai.grazie.code.features.resolve.SyntaxLocalResolveProvider
import ai.grazie.code.features.resolve.SyntaxSymbolCollector
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.insight.psi.fleet.CachedSyntaxNodeProvider

/** Rust (tree-sitter-rust). */
internal val RustDeclarations = SyntaxDeclarations(
    declarations = mapOf(
        "function_item" to "name", "function_signature_item" to "name", "struct_item" to "name",
        "enum_item" to "name", "union_item" to "name", "trait_item" to "name", "type_item" to "name",
        "mod_item" to "name", "const_item" to "name", "static_item" to "name", "macro_definition" to "name",
        "enum_variant" to "name", "field_declaration" to "name", "associated_type" to "name",
        "let_declaration" to "pattern", "parameter" to "pattern",
    ),
    innerDeclarations = mapOf("for_expression" to "pattern"),
    parameterLists = setOf("closure_parameters"),
    containerScopes = setOf("source_file", "declaration_list", "field_declaration_list", "enum_variant_list"),
    localScopes = setOf("function_item", "closure_expression", "block", "for_expression", "match_arm"),
)

/** The Rust declarations of a file outside functions, for the project index. */
class RustSymbolCollector<P>(
    languageProvider: LanguageProvider<P>,
    @Suppress("UNUSED_PARAMETER") documentProvider: DocumentProvider<P>,
    syntaxNodeProvider: CachedSyntaxNodeProvider<P>,
) : SyntaxSymbolCollector<P>(Language.rust, RustDeclarations, languageProvider, syntaxNodeProvider)

/** Resolves a Rust identifier among the declarations of its own file visible where it stands. */
class RustLocalResolveProvider<P>(
    languageProvider: LanguageProvider<P>,
    @Suppress("UNUSED_PARAMETER") documentProvider: DocumentProvider<P>,
    syntaxNodeProvider: CachedSyntaxNodeProvider<P>,
) : SyntaxLocalResolveProvider<P>(Language.rust, RustDeclarations, languageProvider, syntaxNodeProvider)
