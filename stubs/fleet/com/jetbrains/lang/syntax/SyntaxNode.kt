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
 * One node of a parsed file.
 *
 * The tree is tree-sitter's concrete tree for the file (every named and anonymous node, comments and
 * ERROR nodes included, missing zero-width tokens left out), reshaped in a few places so that it reads
 * like the code engine's trees:
 * - [kind] is the tree-sitter node kind ("method_declaration", "call_expression", "(", ...); [type]
 *   is the element type: the holder's instance where one names the kind (JavaElementType.METHOD for
 *   method_declaration, KtNodeTypes.FUN for function_declaration, ...), else a type named after the kind.
 * - Identifiers (Java identifier; Kotlin simple_identifier, type_identifier; Python identifier;
 *   JavaScript/TypeScript identifier, property_identifier, type_identifier, private_property_identifier;
 *   Go and Rust identifier, field_identifier, type_identifier, ...) are leaves of the language's
 *   IDENTIFIER type. A function or class declaration has its name as its first direct IDENTIFIER child.
 * - A call node (Java METHOD_CALL_EXPRESSION, Kotlin/Python/JS CALL_EXPRESSION, Go/Rust call_expression)
 *   has its callee as a REFERENCE_EXPRESSION child. A member access (Java field_access, Kotlin
 *   navigation_expression, Python attribute, JS member_expression, Go selector_expression, Rust
 *   field_expression and scoped_identifier) is a REFERENCE_EXPRESSION whose children are the qualifier,
 *   the separator and the name IDENTIFIER (Kotlin's navigation_suffix is dissolved into it). A callee or
 *   qualifier that is a bare identifier is wrapped in a synthetic REFERENCE_EXPRESSION
 *   ([isSynthetic], kind "reference_expression", same range and field name) holding the IDENTIFIER. Java's
 *   method_invocation gets a synthetic REFERENCE_EXPRESSION around its qualifier, dot and name. So for
 *   `a.b()` the callee's first child is the qualifier `a`, and for `b()` it is the IDENTIFIER `b`.
 * - [startOffset] and [endOffset] are character (UTF-16) offsets into the parsed text, and [text] is
 *   exactly the source text between them.
 * - [fieldName] is the tree-sitter field under which the node sits in its parent ("name", "body",
 *   "function", "object", ...), or null.
 *
 * Trees come from `parse2(parser, text)` with a parser of the language (JavaPsiParser, KotlinPsiParser,
 * PythonPsiParser, JsxPsiParser, TxPsiParser, GoPsiParser, RustPsiParser: all are a PsiParser). A tree
 * is immutable once built and may be read from any thread.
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
    /** True for the REFERENCE_EXPRESSION nodes the shaping adds; they have no tree-sitter node. */
    val isSynthetic: Boolean,
    /** The whole text that was parsed. */
    val fileText: String,
    children: List<SyntaxNode>,
) {
    val children: List<SyntaxNode> = children

    var parent: SyntaxNode? = null
        private set

    private var indexInParent: Int = -1

    init {
        children.forEachIndexed { index, child ->
            child.parent = this
            child.indexInParent = index
        }
    }

    /** The same as [type]. */
    val tokenType: SyntaxElementType get() = type

    val isLeaf: Boolean get() = children.isEmpty()

    /** True for tree-sitter's ERROR nodes, which hold text the grammar could not place. */
    val isError: Boolean get() = kind == "ERROR"

    val text: String get() = fileText.substring(startOffset, endOffset)

    val textLength: Int get() = endOffset - startOffset

    val firstChild: SyntaxNode? get() = children.firstOrNull()

    val lastChild: SyntaxNode? get() = children.lastOrNull()

    val nextSibling: SyntaxNode? get() = parent?.children?.getOrNull(indexInParent + 1)

    val prevSibling: SyntaxNode? get() = if (indexInParent > 0) parent?.children?.get(indexInParent - 1) else null

    /** The first direct child matching [predicate], or null. */
    fun findChild(predicate: (SyntaxNode) -> Boolean): SyntaxNode? = children.firstOrNull(predicate)

    /** The first direct child under the tree-sitter field [name], or null. */
    fun childByField(name: String): SyntaxNode? = children.firstOrNull { it.fieldName == name }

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

/** The parent, its parent and so on up to the root. */
fun SyntaxNode.ancestors(): Sequence<SyntaxNode> = generateSequence(parent) { it.parent }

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
