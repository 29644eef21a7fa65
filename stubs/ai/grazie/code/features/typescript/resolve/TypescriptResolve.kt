// Stand-in for the code engine's TypeScript symbol collector and in-file resolver
// (ai.grazie.code.features.typescript.resolve), which no registry serves: TypeScript declarations and scopes read
// off the tree-sitter grammar's node kinds and fields.
package ai.grazie.code.features.typescript.resolve

import ai.grazie.code.features.javascript.resolve.JavascriptDeclarations
import ai.grazie.code.features.resolve.SyntaxDeclarations
import ai.grazie.code.features.resolve.SyntaxLocalResolveProvider
import ai.grazie.code.features.resolve.SyntaxSymbolCollector
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.insight.psi.fleet.CachedSyntaxNodeProvider

/** TypeScript (tree-sitter-tsx): the JavaScript declarations and the typed ones. */
internal val TypescriptDeclarations = SyntaxDeclarations(
    // TSX names JavaScript's field_definition public_field_definition, and its parameters are patterns.
    declarations = JavascriptDeclarations.declarations - "field_definition" + mapOf(
        "abstract_class_declaration" to "name", "interface_declaration" to "name", "type_alias_declaration" to "name",
        "enum_declaration" to "name", "function_signature" to "name", "method_signature" to "name",
        "abstract_method_signature" to "name", "public_field_definition" to "name", "property_signature" to "name",
        "required_parameter" to "pattern", "optional_parameter" to "pattern",
    ),
    innerDeclarations = JavascriptDeclarations.innerDeclarations,
    containerScopes = JavascriptDeclarations.containerScopes + setOf("interface_body", "object_type", "enum_body"),
    localScopes = JavascriptDeclarations.localScopes,
)

/** The TypeScript declarations of a file outside functions, for the project index. */
class TypescriptSymbolCollector<P>(
    languageProvider: LanguageProvider<P>,
    @Suppress("UNUSED_PARAMETER") documentProvider: DocumentProvider<P>,
    syntaxNodeProvider: CachedSyntaxNodeProvider<P>,
) : SyntaxSymbolCollector<P>(Language.typeScript, TypescriptDeclarations, languageProvider, syntaxNodeProvider)

/** Resolves a TypeScript identifier among the declarations of its own file visible where it stands. */
class TypescriptLocalResolveProvider<P>(
    languageProvider: LanguageProvider<P>,
    @Suppress("UNUSED_PARAMETER") documentProvider: DocumentProvider<P>,
    syntaxNodeProvider: CachedSyntaxNodeProvider<P>,
) : SyntaxLocalResolveProvider<P>(Language.typeScript, TypescriptDeclarations, languageProvider, syntaxNodeProvider)
