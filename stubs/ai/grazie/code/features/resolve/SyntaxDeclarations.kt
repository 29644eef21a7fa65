// Stand-in for the code engine's syntax-based declaration finding (ai.grazie.code.features.resolve),
// which no registry serves: the rules by which each language's collector and in-file resolver read
// declarations and scopes off the parsed tree (tree-sitter node kinds and fields).
package ai.grazie.code.features.resolve

import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.insight.model.LocalResolution
import ai.grazie.code.insight.model.LocalResolveProvider
import ai.grazie.code.insight.model.Symbol
import ai.grazie.code.insight.model.SymbolCollector
import ai.grazie.code.insight.model.SymbolPosition
import ai.grazie.code.insight.psi.fleet.CachedSyntaxNodeProvider
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.descendants
import fleet.com.jetbrains.lang.syntax.findNodeAt

/**
 * How one language declares names.
 *
 * @param declarations node kinds that declare names, each with the field holding the names (null:
 *   the node's first direct identifier); the names are visible in the scope around the node.
 * @param innerDeclarations the same, for names visible only inside the node (a lambda's lone
 *   parameter, a for-each variable).
 * @param parameterLists node kinds whose direct identifiers are declarations (untyped parameters).
 * @param containerScopes node kinds whose names belong to the project (file, class and module bodies).
 * @param localScopes node kinds whose names stay inside (functions, lambdas, blocks, loops).
 */
class SyntaxDeclarations(
    val declarations: Map<String, String?>,
    val innerDeclarations: Map<String, String> = emptyMap(),
    val parameterLists: Set<String> = emptySet(),
    val containerScopes: Set<String>,
    val localScopes: Set<String>,
) {
    /** A declared name, the scope node it is visible in, and whether that lies in a local scope. */
    class Declaration(val name: SyntaxNode, val scope: SyntaxNode, val isLocal: Boolean)

    /** Every declaration of the tree under [root], in source order. */
    fun declarationsIn(root: SyntaxNode): List<Declaration> = root.descendants().flatMap { node ->
        val declared = declarations[node.kind]
        val inner = innerDeclarations[node.kind]
        when {
            node.kind in declarations -> names(node, declared).map { declaration(it, node.parent ?: root, root) }
            inner != null -> names(node, inner).map { declaration(it, node, root) }
            isIdentifier(node) && node.parent?.kind in parameterLists -> listOf(declaration(node, node.parent!!, root))
            else -> emptyList()
        }
    }.toList()

    private fun declaration(name: SyntaxNode, from: SyntaxNode, root: SyntaxNode): Declaration {
        val chain = generateSequence(from) { it.parent }
        return Declaration(
            name,
            chain.firstOrNull { it.kind in containerScopes || it.kind in localScopes } ?: root,
            chain.any { it.kind in localScopes },
        )
    }

    /** The identifiers under [field] of [node] (one level into a list of names), or its first identifier. */
    private fun names(node: SyntaxNode, field: String?): List<SyntaxNode> {
        if (field == null) return listOfNotNull(node.children.firstOrNull(::isIdentifier))
        return node.children.filter { it.fieldName == field }.flatMap { child ->
            when {
                isIdentifier(child) -> listOf(child)
                child.kind in NAME_LISTS -> child.children.filter(::isIdentifier)
                else -> emptyList()
            }
        }
    }

    /**
     * The identifier at [offset] of [root] and the declarations of its name that are visible there,
     * those of the innermost scope declaring it; null when no identifier is at [offset].
     */
    fun resolve(root: SyntaxNode, offset: Int): Pair<String, List<Declaration>>? {
        val reference = root.findNodeAt(offset)?.takeIf(::isIdentifier) ?: return null
        val visible = declarationsIn(root).filter {
            it.name.text == reference.text &&
                reference.startOffset >= it.scope.startOffset && reference.endOffset <= it.scope.endOffset
        }
        val innermost = visible.maxOfOrNull { it.scope.startOffset - it.scope.endOffset.toLong() }
        return reference.text to visible.filter { it.scope.startOffset - it.scope.endOffset.toLong() == innermost }
    }

    companion object {
        /** The tree-sitter kinds of names across the seven grammars. */
        val IDENTIFIER_KINDS = setOf(
            "identifier", "simple_identifier", "type_identifier", "field_identifier", "property_identifier",
            "private_property_identifier", "shorthand_property_identifier", "shorthand_property_identifier_pattern",
        )

        /** Kinds that list several declared names: `a, b = ...`, `a, b := ...`, `let (a, b) = ...`. */
        private val NAME_LISTS = setOf("pattern_list", "expression_list", "tuple_pattern")

        fun isIdentifier(node: SyntaxNode): Boolean = node.isLeaf && node.kind in IDENTIFIER_KINDS
    }
}

/** Collects the declarations of [language] files outside local scopes, as [rules] finds them. */
abstract class SyntaxSymbolCollector<P>(
    override val language: Language,
    private val rules: SyntaxDeclarations,
    private val languageProvider: LanguageProvider<P>,
    private val syntaxNodeProvider: CachedSyntaxNodeProvider<P>,
) : SymbolCollector<P> {
    override fun collect(path: P): List<Symbol<P>> {
        if (languageProvider.language(path) != language) return emptyList()
        val file = syntaxNodeProvider.parsed(path) ?: return emptyList()
        return rules.declarationsIn(file.root).filter { !it.isLocal }.map {
            Symbol(it.name.text, language, SymbolPosition(path, it.name.startOffset))
        }
    }
}

/** Resolves identifiers of [language] files among their own declarations, as [rules] finds them. */
abstract class SyntaxLocalResolveProvider<P>(
    override val language: Language,
    private val rules: SyntaxDeclarations,
    private val languageProvider: LanguageProvider<P>,
    private val syntaxNodeProvider: CachedSyntaxNodeProvider<P>,
) : LocalResolveProvider<P, Long> {
    override fun resolveLocally(path: P, offset: Long): LocalResolution<Long>? {
        if (languageProvider.language(path) != language) return null
        val file = syntaxNodeProvider.parsed(path) ?: return null
        val (name, declarations) = rules.resolve(file.root, offset.toInt()) ?: return null
        return LocalResolution(name, declarations.map { it.name.startOffset.toLong() })
    }
}
