// Stand-in for the code engine's Python symbol collector and in-file resolver
// (ai.grazie.code.features.python.resolve), which no registry serves: Python declarations and scopes read
// off the tree-sitter grammar's node kinds and fields.
package ai.grazie.code.features.python.resolve

import ai.grazie.code.features.resolve.SyntaxDeclarations
import ai.grazie.code.features.resolve.SyntaxLocalResolveProvider
import ai.grazie.code.features.resolve.SyntaxSymbolCollector
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.insight.psi.fleet.CachedSyntaxNodeProvider

/** Python (tree-sitter-python): a function is the scope of its names, blocks are not. */
internal val PythonDeclarations = SyntaxDeclarations(
    declarations = mapOf(
        "class_definition" to "name", "function_definition" to "name", "assignment" to "left",
        "default_parameter" to "name", "typed_default_parameter" to "name", "typed_parameter" to null,
        "for_statement" to "left", "list_splat_pattern" to null, "dictionary_splat_pattern" to null,
    ),
    parameterLists = setOf("parameters", "lambda_parameters"),
    containerScopes = setOf("module", "class_definition"),
    localScopes = setOf("function_definition", "lambda"),
)

/** The Python declarations of a file outside functions, for the project index. */
class PythonSymbolCollector<P>(
    languageProvider: LanguageProvider<P>,
    @Suppress("UNUSED_PARAMETER") documentProvider: DocumentProvider<P>,
    syntaxNodeProvider: CachedSyntaxNodeProvider<P>,
) : SyntaxSymbolCollector<P>(Language.python, PythonDeclarations, languageProvider, syntaxNodeProvider)

/** Resolves a Python identifier among the declarations of its own file visible where it stands. */
class PythonLocalResolveProvider<P>(
    languageProvider: LanguageProvider<P>,
    @Suppress("UNUSED_PARAMETER") documentProvider: DocumentProvider<P>,
    syntaxNodeProvider: CachedSyntaxNodeProvider<P>,
) : SyntaxLocalResolveProvider<P>(Language.python, PythonDeclarations, languageProvider, syntaxNodeProvider)
