// Stand-in for the code engine's Java symbol collector and in-file resolver
// (ai.grazie.code.features.java.resolve), which no registry serves: Java declarations and scopes read
// off the tree-sitter grammar's node kinds and fields.
package ai.grazie.code.features.java.resolve

import ai.grazie.code.features.resolve.SyntaxDeclarations
import ai.grazie.code.features.resolve.SyntaxLocalResolveProvider
import ai.grazie.code.features.resolve.SyntaxSymbolCollector
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.insight.psi.fleet.CachedSyntaxNodeProvider

/** Java (tree-sitter-java). */
internal val JavaDeclarations = SyntaxDeclarations(
    declarations = mapOf(
        "class_declaration" to "name", "interface_declaration" to "name", "enum_declaration" to "name",
        "record_declaration" to "name", "annotation_type_declaration" to "name", "enum_constant" to "name",
        "method_declaration" to "name", "constructor_declaration" to "name", "variable_declarator" to "name",
        "formal_parameter" to "name", "catch_formal_parameter" to "name", "resource" to "name",
    ),
    innerDeclarations = mapOf("enhanced_for_statement" to "name", "lambda_expression" to "parameters"),
    parameterLists = setOf("inferred_parameters"),
    containerScopes = setOf("program", "class_body", "interface_body", "enum_body", "record_declaration", "annotation_type_body"),
    localScopes = setOf(
        "method_declaration", "constructor_declaration", "compact_constructor_declaration", "lambda_expression",
        "block", "constructor_body", "static_initializer", "for_statement", "enhanced_for_statement",
        "catch_clause", "try_with_resources_statement",
    ),
)

/** The Java declarations of a file outside functions, for the project index. */
class JavaSymbolCollector<P>(
    languageProvider: LanguageProvider<P>,
    @Suppress("UNUSED_PARAMETER") documentProvider: DocumentProvider<P>,
    syntaxNodeProvider: CachedSyntaxNodeProvider<P>,
) : SyntaxSymbolCollector<P>(Language.java, JavaDeclarations, languageProvider, syntaxNodeProvider)

/** Resolves a Java identifier among the declarations of its own file visible where it stands. */
class JavaLocalResolveProvider<P>(
    languageProvider: LanguageProvider<P>,
    @Suppress("UNUSED_PARAMETER") documentProvider: DocumentProvider<P>,
    syntaxNodeProvider: CachedSyntaxNodeProvider<P>,
) : SyntaxLocalResolveProvider<P>(Language.java, JavaDeclarations, languageProvider, syntaxNodeProvider)
