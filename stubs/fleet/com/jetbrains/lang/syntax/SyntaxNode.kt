// Stand-in for the code engine's syntax tree (fleet.com.jetbrains.lang.syntax), which no registry
// serves: a plain tree built from a tree-sitter parse (see fleet.com.jetbrains.lang.parsing.builder).
package fleet.com.jetbrains.lang.syntax

/**
 * The element type of a [SyntaxNode]. Types are compared by identity: every language's holder object
 * (JavaElementType, KtNodeTypes, PyElementTypes, JSStubElementTypes, ...) owns its instances, and a
 * tree-sitter kind that no holder names gets a type named after the kind itself (one instance per
 * language and kind), so `type.name` is always readable.
 */
class SyntaxElementType(val name: String, val language: String) {
    override fun toString(): String = name
}

/**
 * One node of a parsed file: tree-sitter's concrete tree for the file (comments and ERROR nodes
 * included, missing zero-width tokens left out), reshaped to read like the code engine's trees:
 * - [kind] is the tree-sitter node kind; [type] is the holder's element type where one names the kind
 *   (JavaElementType.METHOD for method_declaration, ...), else a type named after the kind.
 * - Identifiers are leaves of the language's IDENTIFIER type. A function or class declaration has its
 *   name as its first direct IDENTIFIER child.
 * - A Java, Kotlin or Python call has its callee as a REFERENCE_EXPRESSION child: for `a.b()` the
 *   callee's first child is the qualifier `a`, for `b()` it is the IDENTIFIER `b`.
 * - [startOffset] and [endOffset] are character (UTF-16) offsets into the parsed text, and [text] is
 *   exactly the source text between them.
 * - [fieldName] is the tree-sitter field under which the node sits in its parent, or null.
 *
 * Trees come from `parse2(parser, text)`. A tree is immutable once built and may be read from any thread.
 */
class SyntaxNode internal constructor(
    val type: SyntaxElementType,
    /** The tree-sitter node kind, e.g. "class_declaration"; "reference_expression" for synthetic nodes. */
    val kind: String,
    /** False for tree-sitter's anonymous nodes (punctuation and keywords). */
    val isNamed: Boolean,
    val startOffset: Int,
    val endOffset: Int,
    val fieldName: String?,
    /** The whole text that was parsed. */
    val fileText: String,
    children: List<SyntaxNode>,
) {
    val children: List<SyntaxNode> = children

    var parent: SyntaxNode? = null
        private set

    init {
        children.forEach { child -> child.parent = this }
    }

    /** The same as [type]. */
    val tokenType: SyntaxElementType get() = type

    val isLeaf: Boolean get() = children.isEmpty()

    val text: String get() = fileText.substring(startOffset, endOffset)

    val firstChild: SyntaxNode? get() = children.firstOrNull()

    /** The first direct child matching [predicate], or null. */
    fun findChild(predicate: (SyntaxNode) -> Boolean): SyntaxNode? = children.firstOrNull(predicate)

    override fun toString(): String = "$type($kind)[$startOffset, $endOffset)"
}

/** The node and everything below it, in source order (pre-order, the node itself first). */
fun SyntaxNode.descendants(): Sequence<SyntaxNode> = sequence {
    val stack = ArrayDeque<SyntaxNode>()
    stack.addLast(this@descendants)
    while (stack.isNotEmpty()) {
        val node = stack.removeLast()
        yield(node)
        for (i in node.children.indices.reversed()) stack.addLast(node.children[i])
    }
}

/** The first direct child of the given type, or null. */
fun SyntaxNode.findFirstChild(type: SyntaxElementType): SyntaxNode? = findChild { it.type == type }

/** The deepest node whose range holds [offset] (start inclusive, end exclusive), or null outside this node. */
fun SyntaxNode.findNodeAt(offset: Int): SyntaxNode? {
    if (offset < startOffset || offset >= endOffset) return null
    var node = this
    while (true) {
        node = node.children.firstOrNull { offset >= it.startOffset && offset < it.endOffset } ?: return node
    }
}
