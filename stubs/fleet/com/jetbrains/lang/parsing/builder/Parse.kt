// Stand-in for the code engine's parser entry point (fleet.com.jetbrains.lang.parsing.builder.parse2),
// which no registry serves: hands the text on to tree-sitter (io.github.bonede:tree-sitter and its
// grammar artifacts) and shapes the tree as described on SyntaxNode.
package fleet.com.jetbrains.lang.parsing.builder

import fleet.com.jetbrains.lang.syntax.SyntaxElementType
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import org.treesitter.TSInputEncoding
import org.treesitter.TSLanguage
import org.treesitter.TSParser
import org.treesitter.TSSymbolType
import org.treesitter.TSTreeCursor
import java.util.concurrent.ConcurrentHashMap

/** A parser of one language: JavaPsiParser, KotlinPsiParser, PythonPsiParser, JsxPsiParser, ... */
interface PsiParser {
    /** Parses the whole text; never fails, text the grammar cannot place ends up in ERROR nodes. */
    fun parse(text: CharSequence): SyntaxNode
}

/** Parses [text] with [parser] and returns the root node of the file. */
fun parse2(parser: PsiParser, text: CharSequence): SyntaxNode = parser.parse(text)

/** A [PsiParser] that runs tree-sitter with the grammar of [shape] and shapes the result. */
abstract class TreeSitterPsiParser(private val shape: TreeShape) : PsiParser {
    override fun parse(text: CharSequence): SyntaxNode = shape.parse(text)
}

/**
 * How one language's tree-sitter tree becomes a [SyntaxNode] tree: [identifierKinds] become leaves of
 * type [identifier]; the call and member kinds (Java, Kotlin and Python) get their callee or qualifier
 * as a [reference].
 *
 * @param memberKinds member accesses: they get type [reference], their bare-identifier qualifier is wrapped.
 * @param dissolvedKinds kinds whose children move up into the member access holding them.
 * @param callKinds calls whose bare-identifier callee (under [calleeField], else the first named child) is wrapped.
 * @param splitCallKinds calls whose children up to the one under the field "name" are grouped into a [reference].
 */
class TreeShape(
    val language: String,
    private val grammar: Lazy<TSLanguage>,
    val identifier: SyntaxElementType,
    val reference: SyntaxElementType? = null,
    private val types: Map<String, SyntaxElementType>,
    private val identifierKinds: Set<String>,
    private val memberKinds: Set<String> = emptySet(),
    private val dissolvedKinds: Set<String> = emptySet(),
    private val callKinds: Set<String> = emptySet(),
    private val calleeField: String? = null,
    private val splitCallKinds: Set<String> = emptySet(),
) {
    private val genericTypes = ConcurrentHashMap<String, SyntaxElementType>()

    /** Kind and namedness of each grammar symbol; asked of tree-sitter once per symbol, not per node. */
    private val symbols = ConcurrentHashMap<Int, Pair<String, Boolean>>()

    private val fieldNames = ConcurrentHashMap<Int, String>()

    private class Frame(
        val kind: String,
        val isNamed: Boolean,
        val isMissing: Boolean,
        val fieldName: String?,
        val start: Int,
        val end: Int,
    ) {
        val children = ArrayList<SyntaxNode>()
    }

    fun parse(text: CharSequence): SyntaxNode {
        val source = text.toString()
        // UTF-16 input makes every tree-sitter byte offset twice a Java char offset.
        val bytes = source.toByteArray(Charsets.UTF_16LE)
        return TSParser().use { parser ->
            parser.setLanguage(grammar.value)
            val tree = parser.parse(ByteArray(CHUNK_SIZE), null, { buffer, offset, _ ->
                val length = minOf(buffer.size, bytes.size - offset).coerceAtLeast(0)
                System.arraycopy(bytes, offset, buffer, 0, length)
                length
            }, TSInputEncoding.TSInputEncodingUTF16LE)
            tree.use { TSTreeCursor(it.rootNode).use { cursor -> build(cursor, source) } }
        }
    }

    /** Walks the tree-sitter tree without recursion, building each node once its children are done. */
    private fun build(cursor: TSTreeCursor, source: String): SyntaxNode {
        val stack = ArrayList<Frame>()
        fun enter() {
            val node = cursor.currentNode()
            val (kind, isNamed) = symbols.computeIfAbsent(node.symbol) {
                grammar.value.symbolName(it) to (grammar.value.symbolType(it).let { type ->
                    type == TSSymbolType.TSSymbolTypeRegular || type == TSSymbolType.TSSymbolTypeSupertype
                })
            }
            val field = cursor.currentFieldId().let { if (it == 0) null else fieldNames.computeIfAbsent(it) { id -> grammar.value.fieldNameForId(id) } }
            val start = node.startByte / 2
            val end = node.endByte / 2
            // Only a zero-width node can be a token tree-sitter inserted as missing.
            stack.add(Frame(kind, isNamed, start == end && node.isMissing, field, start, end))
        }
        enter()
        while (true) {
            if (cursor.gotoFirstChild()) {
                enter()
                continue
            }
            while (true) {
                val frame = stack.removeAt(stack.size - 1)
                val node = shape(frame, source)
                if (stack.isEmpty()) return node
                if (!frame.isMissing) stack.last().children.add(node)
                if (cursor.gotoNextSibling()) {
                    enter()
                    break
                }
                cursor.gotoParent()
            }
        }
    }

    private fun shape(frame: Frame, source: String): SyntaxNode {
        val kind = frame.kind
        if (frame.isNamed && kind in identifierKinds) {
            return SyntaxNode(identifier, kind, true, frame.start, frame.end, frame.fieldName, source, emptyList())
        }
        var children: List<SyntaxNode> = frame.children
        var type = types[kind]
        if (frame.isNamed && kind in memberKinds) {
            type = reference
            children = qualified(children.flatMap { if (it.kind in dissolvedKinds) it.children else listOf(it) }, source)
        } else if (frame.isNamed && kind in callKinds) {
            val callee = if (calleeField != null) children.indexOfFirst { it.fieldName == calleeField } else children.indexOfFirst { it.isNamed }
            if (callee >= 0 && children[callee].type == identifier) {
                children = children.toMutableList().also { it[callee] = wrap(it[callee], source) }
            }
        } else if (frame.isNamed && kind in splitCallKinds) {
            val name = children.indexOfFirst { it.fieldName == "name" }
            if (name >= 0) {
                val group = qualified(children.subList(0, name + 1), source)
                val callee = SyntaxNode(reference!!, SYNTHETIC_KIND, true, group.first().startOffset, group.last().endOffset, null, source, group)
                children = listOf(callee) + children.subList(name + 1, children.size)
            }
        }
        return SyntaxNode(type ?: genericType(kind, frame.isNamed), kind, frame.isNamed, frame.start, frame.end, frame.fieldName, source, children)
    }

    /** Wraps a leading bare-identifier qualifier, so the only direct IDENTIFIER child left is the name. */
    private fun qualified(children: List<SyntaxNode>, source: String): List<SyntaxNode> =
        if (children.size > 1 && children[0].type == identifier) listOf(wrap(children[0], source)) + children.drop(1) else children

    private fun wrap(node: SyntaxNode, source: String): SyntaxNode =
        SyntaxNode(reference!!, SYNTHETIC_KIND, true, node.startOffset, node.endOffset, node.fieldName, source, listOf(node))

    private fun genericType(kind: String, isNamed: Boolean): SyntaxElementType =
        genericTypes.computeIfAbsent(if (isNamed) kind else "'$kind'") { SyntaxElementType(kind, language) }

    private companion object {
        const val CHUNK_SIZE = 64 * 1024
        const val SYNTHETIC_KIND = "reference_expression"
    }
}
