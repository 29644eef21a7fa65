// Stand-in for the code engine's Kotlin symbol collector and in-file resolver
// (ai.grazie.code.features.kotlin.resolve), which no registry serves: Kotlin declarations and scopes read
// off the tree-sitter grammar's node kinds and fields.
package ai.grazie.code.features.kotlin.resolve

import ai.grazie.code.features.resolve.SyntaxDeclarations
import ai.grazie.code.features.resolve.SyntaxLocalResolveProvider
import ai.grazie.code.features.resolve.SyntaxSymbolCollector
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.insight.psi.fleet.CachedSyntaxNodeProvider

/** Kotlin (tree-sitter-kotlin): names are the first identifier of their declaration. */
internal val KotlinDeclarations = SyntaxDeclarations(
    declarations = mapOf(
        "class_declaration" to null, "object_declaration" to null, "type_alias" to null,
        "function_declaration" to null, "class_parameter" to null, "parameter" to null,
        "variable_declaration" to null, "enum_entry" to null,
    ),
    containerScopes = setOf("source_file", "class_declaration", "object_declaration", "class_body", "enum_class_body"),
    localScopes = setOf(
        "function_declaration", "secondary_constructor", "anonymous_initializer", "getter", "setter",
        "lambda_literal", "anonymous_function", "control_structure_body", "for_statement", "catch_block",
    ),
)

/** The Kotlin declarations of a file outside functions, for the project index. */
class KotlinSymbolCollector<P>(
    languageProvider: LanguageProvider<P>,
    @Suppress("UNUSED_PARAMETER") documentProvider: DocumentProvider<P>,
    syntaxNodeProvider: CachedSyntaxNodeProvider<P>,
) : SyntaxSymbolCollector<P>(Language.kotlin, KotlinDeclarations, languageProvider, syntaxNodeProvider)

/** Resolves a Kotlin identifier among the declarations of its own file visible where it stands. */
class KotlinLocalResolveProvider<P>(
    languageProvider: LanguageProvider<P>,
    @Suppress("UNUSED_PARAMETER") documentProvider: DocumentProvider<P>,
    syntaxNodeProvider: CachedSyntaxNodeProvider<P>,
) : SyntaxLocalResolveProvider<P>(Language.kotlin, KotlinDeclarations, languageProvider, syntaxNodeProvider)
