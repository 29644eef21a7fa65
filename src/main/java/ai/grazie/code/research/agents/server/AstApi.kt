/*
 * Pulls function and class names, their source text, and the calls made inside a function out of
 * one source file by parsing it into a syntax tree. The parser is chosen from the file's language:
 * Java, Kotlin, Python, JavaScript or TypeScript. Each top-level helper reads the text through
 * Documents.charsByPath and asks JVMLanguageProvider for the language. It then builds a fresh tree
 * with parse2 and walks all descendants, keeping one node type per language; nothing is cached, so
 * every call parses again. The code and call lookups share getFunctionNode and getClassNode, which
 * pick the first matching node. AstApi declares five typed POST endpoint descriptors, and its
 * setup installs routes on a Ktor application through AstApiRoutingSetup.
 */
package ai.grazie.code.research.agents.server

import ai.grazie.code.features.java.JavaPsiParser
import ai.grazie.code.files.jvm.JVMDocumentProvider
import ai.grazie.code.files.jvm.JVMLanguageProvider
import ai.grazie.code.files.model.Documents
import ai.grazie.code.files.model.Language
import ai.grazie.code.insight.psi.getTextAsStr
import ai.grazie.model.cloud.HttpMethod
import ai.grazie.model.cloud.TypeInfo
import ai.grazie.model.cloud.TypedApi
import ai.grazie.utils.mpp.LoggerFactory
import ai.grazie.utils.mpp.MPPLogger
import ai.grazie.utils.mpp.create

import fleet.com.intellij.javascript.JsxPsiParser
import fleet.com.intellij.javascript.TxPsiParser
import fleet.com.intellij.lang.javascript.JSElementTypes
import fleet.com.intellij.lang.javascript.JSStubElementTypes
import fleet.com.intellij.lang.javascript.JSTokenTypes
import fleet.com.intellij.psi.impl.source.tree.JavaElementType
import fleet.com.intellij.psi.java.JavaTokenType
import fleet.com.jetbrains.lang.parsing.builder.parse2
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.descendants
import fleet.com.jetbrains.lang.syntax.findFirstChild
import fleet.com.jetbrains.python.PyElementTypes
import fleet.com.jetbrains.python.PyTokenTypes
import fleet.com.jetbrains.python.PythonPsiParser
import fleet.org.jetbrains.kotlin.KotlinPsiParser
import fleet.org.jetbrains.kotlin.lexer.KtTokens
import fleet.org.jetbrains.kotlin.psi.stubs.elements.KtStubElementTypes

import io.ktor.server.application.Application
import io.ktor.server.routing.RoutingRoot
import io.ktor.server.routing.routing

import java.nio.file.Path
import kotlin.reflect.typeOf
import kotlinx.serialization.Serializable

/**
 * Returns an empty list when the document can't be read or the language is none of the five
 * branches. Names keep the order descendants yields and are not deduplicated, unlike
 * getClassesNames, so a Java class with overloads foo(int) and foo(String) gives [foo, foo].
 */
suspend fun getFunctionsNames(path: Path): List<String> {
    val language = JVMLanguageProvider.language(path)
    val documentText = Documents.charsByPath(JVMDocumentProvider, path) ?: return emptyList()
    return if (language == Language.java) {
        // The !isLeaf check keeps only composite METHOD nodes. The name is the IDENTIFIER child
        // that findChild returns, and a method node without one is dropped by mapNotNull instead
        // of failing.
        parse2(JavaPsiParser(), documentText).descendants()
            .filter { it.tokenType == JavaElementType.METHOD && !it.isLeaf }
            .mapNotNull { it.findChild { it.tokenType == JavaTokenType.IDENTIFIER }?.getTextAsStr() }
            .toList()
    } else if (language == Language.kotlin) {
        // Because descendants covers the whole tree, member, top-level and local functions all
        // count; a FUN node with no IDENTIFIER child yields no name.
        parse2(KotlinPsiParser(), documentText).descendants()
            .filter { it.tokenType == KtStubElementTypes.FUN }
            .mapNotNull { it.findChild { it.tokenType == KtTokens.IDENTIFIER }?.getTextAsStr() }
            .toList()
    } else if (language == Language.python) {
        // Methods inside classes and functions nested in other functions are included, since every
        // FUNCTION_DECLARATION in the tree matches.
        parse2(PythonPsiParser(), documentText).descendants()
            .filter { it.tokenType == PyElementTypes.FUNCTION_DECLARATION }
            .mapNotNull { it.findChild { it.tokenType == PyTokenTypes.IDENTIFIER }?.getTextAsStr() }
            .toList()
    } else if (language == Language.javaScript) {
        // JavaScript and TypeScript share the same node and token types and differ only in the
        // parser, JsxPsiParser here and TxPsiParser below.
        parse2(JsxPsiParser(), documentText).descendants()
            .filter { it.tokenType == JSStubElementTypes.FUNCTION }
            .mapNotNull { it.findChild { it.tokenType == JSTokenTypes.IDENTIFIER }?.getTextAsStr() }
            .toList()
    } else if (language == Language.typeScript) {
        parse2(TxPsiParser(), documentText).descendants()
            .filter { it.tokenType == JSStubElementTypes.FUNCTION }
            .mapNotNull { it.findChild { it.tokenType == JSTokenTypes.IDENTIFIER }?.getTextAsStr() }
            .toList()
    } else {
        // Any language outside the five branches gives an empty list, the same result as an
        // unreadable file, so callers can't tell the two apart.
        emptyList()
    }
}

/**
 * Same walk as getFunctionsNames with class node types; distinct keeps the first occurrence, so
 * two nested classes both named Builder inside different outer classes appear once.
 */
suspend fun getClassesNames(path: Path): List<String> {
    val language = JVMLanguageProvider.language(path)
    val documentText = Documents.charsByPath(JVMDocumentProvider, path) ?: return emptyList()
    return if (language == Language.java) {
        // As with methods, !isLeaf keeps only composite CLASS nodes before the name is taken.
        parse2(JavaPsiParser(), documentText).descendants()
            .filter { it.tokenType == JavaElementType.CLASS && !it.isLeaf }
            .mapNotNull { it.findChild { it.tokenType == JavaTokenType.IDENTIFIER }?.getTextAsStr() }
            .distinct()
            .toList()
    } else if (language == Language.kotlin) {
        parse2(KotlinPsiParser(), documentText).descendants()
            .filter { it.tokenType == KtStubElementTypes.CLASS }
            .mapNotNull { it.findChild { it.tokenType == KtTokens.IDENTIFIER }?.getTextAsStr() }
            .distinct()
            .toList()
    } else if (language == Language.python) {
        parse2(PythonPsiParser(), documentText).descendants()
            .filter { it.tokenType == PyElementTypes.CLASS_DECLARATION }
            .mapNotNull { it.findChild { it.tokenType == PyTokenTypes.IDENTIFIER }?.getTextAsStr() }
            .distinct()
            .toList()
    } else if (language == Language.javaScript) {
        // Classes are recognised by ES6_CLASS nodes, so only class syntax is found, not
        // constructor functions.
        parse2(JsxPsiParser(), documentText).descendants()
            .filter { it.tokenType == JSElementTypes.ES6_CLASS }
            .mapNotNull { it.findChild { it.tokenType == JSTokenTypes.IDENTIFIER }?.getTextAsStr() }
            .distinct()
            .toList()
    } else if (language == Language.typeScript) {
        parse2(TxPsiParser(), documentText).descendants()
            .filter { it.tokenType == JSElementTypes.ES6_CLASS }
            .mapNotNull { it.findChild { it.tokenType == JSTokenTypes.IDENTIFIER }?.getTextAsStr() }
            .distinct()
            .toList()
    } else {
        emptyList()
    }
}


/**
 * Parses the text again on every call and returns the first function, in descendant order, whose
 * first IDENTIFIER child has exactly functionName as text, case-sensitive. With overloads or
 * same-named nested functions only that first node is reachable. Returns null for an unsupported
 * language or when nothing matches. Unlike the name listers, it takes the identifier through
 * findFirstChild by token type.
 */
private fun getFunctionNode(documentText: CharSequence, language: Language, functionName: String): SyntaxNode? {
    if (language == Language.java) {
        return parse2(JavaPsiParser(), documentText).descendants()
            .filter { it.tokenType == JavaElementType.METHOD && !it.isLeaf }
            .firstOrNull { it.findFirstChild(JavaTokenType.IDENTIFIER)?.text == functionName }
    } else if (language == Language.kotlin) {
        return parse2(KotlinPsiParser(), documentText).descendants()
            .filter { it.tokenType == KtStubElementTypes.FUN }
            .firstOrNull { it.findFirstChild(KtTokens.IDENTIFIER)?.text == functionName }
    } else if (language == Language.python) {
        return parse2(PythonPsiParser(), documentText).descendants()
            .filter { it.tokenType == PyElementTypes.FUNCTION_DECLARATION }
            .firstOrNull { it.findFirstChild(PyTokenTypes.IDENTIFIER)?.text == functionName }
    } else if (language == Language.javaScript) {
        return parse2(JsxPsiParser(), documentText).descendants()
            .filter { it.tokenType == JSStubElementTypes.FUNCTION }
            .firstOrNull { it.findFirstChild(JSTokenTypes.IDENTIFIER)?.text == functionName }
    } else if (language == Language.typeScript) {
        return parse2(TxPsiParser(), documentText).descendants()
            .filter { it.tokenType == JSStubElementTypes.FUNCTION }
            .firstOrNull { it.findFirstChild(JSTokenTypes.IDENTIFIER)?.text == functionName }
    } else {
        return null
    }
}

/**
 * Mirrors getFunctionNode with the class node types. Nested classes are candidates too, so when an
 * outer and an inner class share a name, whichever comes first in descendant order is returned.
 */
private fun getClassNode(documentText: CharSequence, language: Language, className: String): SyntaxNode? {
    if (language == Language.java) {
        return parse2(JavaPsiParser(), documentText).descendants()
            .filter { it.tokenType == JavaElementType.CLASS && !it.isLeaf }
            .firstOrNull { it.findFirstChild(JavaTokenType.IDENTIFIER)?.text == className }
    } else if (language == Language.kotlin) {
        return parse2(KotlinPsiParser(), documentText).descendants()
            .filter { it.tokenType == KtStubElementTypes.CLASS }
            .firstOrNull { it.findFirstChild(KtTokens.IDENTIFIER)?.text == className }
    } else if (language == Language.python) {
        return parse2(PythonPsiParser(), documentText).descendants()
            .filter { it.tokenType == PyElementTypes.CLASS_DECLARATION }
            .firstOrNull { it.findFirstChild(PyTokenTypes.IDENTIFIER)?.text == className }
    } else if (language == Language.javaScript) {
        return parse2(JsxPsiParser(), documentText).descendants()
            .filter { it.tokenType == JSElementTypes.ES6_CLASS }
            .firstOrNull { it.findFirstChild(JSTokenTypes.IDENTIFIER)?.text == className }
    } else if (language == Language.typeScript) {
        return parse2(TxPsiParser(), documentText).descendants()
            .filter { it.tokenType == JSElementTypes.ES6_CLASS }
            .firstOrNull { it.findFirstChild(JSTokenTypes.IDENTIFIER)?.text == className }
    } else {
        return null
    }
}

/**
 * Null means the file couldn't be read, the language is unsupported, or no function has that name.
 * The text is read before the language is looked up, so an unreadable file returns early. The
 * result is the matched node's full text.
 */
suspend fun getFunctionCode(path: Path, functionName: String): String? {
    val documentText = Documents.charsByPath(JVMDocumentProvider, path) ?: return null
    val language = JVMLanguageProvider.language(path)
    val function = getFunctionNode(documentText, language, functionName) ?: return null
    return function.getTextAsStr()
}

/**
 * Same three null cases as getFunctionCode, with the class node in place of the function.
 */
suspend fun getClassCode(path: Path, className: String): String? {
    val documentText = Documents.charsByPath(JVMDocumentProvider, path) ?: return null
    val language = JVMLanguageProvider.language(path)
    val classNode = getClassNode(documentText, language, className) ?: return null
    return classNode.getTextAsStr()
}

/**
 * Lists the callee names inside the named function, including calls in nested functions and
 * lambdas, because descendants covers its whole subtree. distinct keeps first-seen order: a body
 * calling b(), a(), b() gives [b, a]. JavaScript and TypeScript functions are found by
 * getFunctionNode but reach the else branch, so they give an empty list.
 */
suspend fun getFunctionsUsedByFunction(path: Path, functionName: String): List<String> {
    val documentText = Documents.charsByPath(JVMDocumentProvider, path) ?: return emptyList()
    val language = JVMLanguageProvider.language(path)
    val function = getFunctionNode(documentText, language, functionName) ?: return emptyList()
    return if (language == Language.java) {
        // Only calls whose callee is a REFERENCE_EXPRESSION count; the callee's own IDENTIFIER
        // child is the called name, so a.b() reports b, not its qualifier a.
        function.descendants()
            .filter { it.tokenType == JavaElementType.METHOD_CALL_EXPRESSION }
            .mapNotNull { it.findFirstChild(JavaElementType.REFERENCE_EXPRESSION) }
            .mapNotNull { it.findFirstChild(JavaTokenType.IDENTIFIER) }
            .map { it.getTextAsStr() }
            .distinct()
            .toList()
    } else if (language == Language.kotlin) {
        // Same three-step narrowing as Java: the call node, its REFERENCE_EXPRESSION child, then
        // that child's IDENTIFIER. Any step that finds nothing drops the call.
        function.descendants()
            .filter { it.tokenType == KtStubElementTypes.CALL_EXPRESSION }
            .mapNotNull { it.findFirstChild(KtStubElementTypes.REFERENCE_EXPRESSION) }
            .mapNotNull { it.findFirstChild(KtTokens.IDENTIFIER) }
            .map { it.getTextAsStr() }
            .distinct()
            .toList()
    } else if (language == Language.python) {
        // Python calls go through the same narrowing with PyElementTypes, so a call whose callee
        // has no REFERENCE_EXPRESSION child contributes no name.
        function.descendants()
            .filter { it.tokenType == PyElementTypes.CALL_EXPRESSION }
            .mapNotNull { it.findFirstChild(PyElementTypes.REFERENCE_EXPRESSION) }
            .mapNotNull { it.findFirstChild(PyTokenTypes.IDENTIFIER) }
            .map { it.getTextAsStr() }
            .distinct()
            .toList()
    } else {
        emptyList()
    }
}

/**
 * Syntax-tree queries over one file of the working directory: the names and code of its functions and
 * classes, and the calls inside a function. Each request names the file by a path that
 * FileSystemApi.resolveFile resolves.
 */
object AstApi {
    /**
     * Opens the application's routing block and hands its RoutingRoot receiver to
     * AstApiRoutingSetup, returning that root.
     */
    fun setup(application: Application): RoutingRoot = application.routing {
        AstApiRoutingSetup(this)
    }

    /**
     * Names of every function in the file, nested ones included, in order.
     */
    object GetFileFunctionsNames : TypedApi<GetFileFunctionsNames.Request, GetFileFunctionsNames.Response> {
        /**
         * Pairing the full KType from typeOf with the KClass keeps the request and response types,
         * generics and nullability included, available at runtime despite erasure. All five
         * descriptors build them the same way.
         */
        override val requestType: TypeInfo<Request> = TypeInfo(typeOf<Request>(), Request::class)
        override val responseType: TypeInfo<Response> = TypeInfo(typeOf<Response>(), Response::class)
        /**
         * Each endpoint here is a POST under /ast/, so its arguments travel in the request body,
         * not the query string.
         */
        override val httpMethod = HttpMethod.Post
        override val path = "/ast/get-file-functions-names"

        @Serializable
        data class Request(val filePath: String)

        @Serializable
        data class Response(val functionsNames: List<String>)
    }

    /**
     * Source text of the named function; empty when no function has that name.
     */
    object GetFileFunctionCode : TypedApi<GetFileFunctionCode.Request, GetFileFunctionCode.Response> {
        override val requestType: TypeInfo<Request> = TypeInfo(typeOf<Request>(), Request::class)
        override val responseType: TypeInfo<Response> = TypeInfo(typeOf<Response>(), Response::class)
        override val httpMethod = HttpMethod.Post
        override val path = "/ast/get-file-function-code"

        @Serializable
        data class Request(val filePath: String, val functionName: String)

        @Serializable
        data class Response(val functionCode: String)
    }

    /**
     * Names of every class in the file, each once.
     */
    object GetFileClassesNames : TypedApi<GetFileClassesNames.Request, GetFileClassesNames.Response> {
        override val requestType: TypeInfo<Request> = TypeInfo(typeOf<Request>(), Request::class)
        override val responseType: TypeInfo<Response> = TypeInfo(typeOf<Response>(), Response::class)
        override val httpMethod = HttpMethod.Post
        override val path = "/ast/get-file-classes-names"

        @Serializable
        data class Request(val filePath: String)

        @Serializable
        data class Response(val classesNames: List<String>)
    }

    /**
     * Source text of the named class; empty when no class has that name.
     */
    object GetFileClassCode : TypedApi<GetFileClassCode.Request, GetFileClassCode.Response> {
        override val requestType: TypeInfo<Request> = TypeInfo(typeOf<Request>(), Request::class)
        override val responseType: TypeInfo<Response> = TypeInfo(typeOf<Response>(), Response::class)
        override val httpMethod = HttpMethod.Post
        override val path = "/ast/get-file-class-code"

        @Serializable
        data class Request(val filePath: String, val className: String)

        @Serializable
        data class Response(val classCode: String)
    }

    /**
     * The distinct callees inside the named function, in order (Java, Kotlin and Python).
     */
    object GetFunctionsUsedByFunction : TypedApi<GetFunctionsUsedByFunction.Request, GetFunctionsUsedByFunction.Response> {
        override val requestType: TypeInfo<Request> = TypeInfo(typeOf<Request>(), Request::class)
        override val responseType: TypeInfo<Response> = TypeInfo(typeOf<Response>(), Response::class)
        override val httpMethod = HttpMethod.Post
        override val path = "/ast/get-functions-used-by-function"

        @Serializable
        data class Request(val filePath: String, val functionName: String)

        /**
         * Reuses the field name functionsNames from GetFileFunctionsNames, but its list is
         * deduplicated.
         */
        @Serializable
        data class Response(val functionsNames: List<String>)
    }

    /**
     * Logger tagged with AstApi's class; it is internal, so code anywhere in the module can log
     * through it.
     */
    internal val logger: MPPLogger = LoggerFactory.create(AstApi::class)
}
