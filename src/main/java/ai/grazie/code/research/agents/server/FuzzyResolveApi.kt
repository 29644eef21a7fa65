/*
 * Sets up fuzzy symbol resolution over seven languages and declares its two typed HTTP endpoints.
 * One syntax-node provider is built first and passed into every symbol collector and local resolve
 * provider, so all of them parse documents through the same instance. setup installs Ktor routing
 * and hands the routing block to configureRouting. Index carries a project root plus traversal
 * limits. GetDefinitions carries a file position and returns up to maxItems locations.
 */
package ai.grazie.code.research.agents.server

import ai.grazie.code.features.go.resolve.GoLocalResolveProvider
import ai.grazie.code.features.go.resolve.GoSymbolCollector
import ai.grazie.code.features.java.resolve.JavaLocalResolveProvider
import ai.grazie.code.features.java.resolve.JavaSymbolCollector
import ai.grazie.code.features.javascript.resolve.JavascriptLocalResolveProvider
import ai.grazie.code.features.javascript.resolve.JavascriptSymbolCollector
import ai.grazie.code.features.kotlin.resolve.KotlinLocalResolveProvider
import ai.grazie.code.features.kotlin.resolve.KotlinSymbolCollector
import ai.grazie.code.features.python.resolve.PythonLocalResolveProvider
import ai.grazie.code.features.python.resolve.PythonSymbolCollector
import ai.grazie.code.features.resolve.SymbolIndex
import ai.grazie.code.features.rust.resolve.RustLocalResolveProvider
import ai.grazie.code.features.rust.resolve.RustSymbolCollector
import ai.grazie.code.features.typescript.resolve.TypescriptLocalResolveProvider
import ai.grazie.code.features.typescript.resolve.TypescriptSymbolCollector
import ai.grazie.code.files.jvm.JVMDocumentProvider
import ai.grazie.code.files.jvm.JVMLanguageProvider
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageSet
import ai.grazie.code.insight.model.LocalResolveProvider
import ai.grazie.code.insight.model.SymbolCollector
import ai.grazie.code.insight.psi.fleet.CachedSyntaxNodeProvider
import ai.grazie.model.cloud.HttpMethod
import ai.grazie.model.cloud.TypeInfo
import ai.grazie.model.cloud.TypedApi
import ai.grazie.utils.mpp.LoggerFactory
import ai.grazie.utils.mpp.create

import io.ktor.server.application.Application
import io.ktor.server.routing.routing

import java.nio.file.Path
import kotlin.reflect.typeOf

import kotlinx.serialization.Serializable

object FuzzyResolveApi {
    /**
     * Mutable and null at start; nothing in this object assigns it, so any reader must handle the
     * case where no index has been stored yet.
     */
    internal var symbolIndex: SymbolIndex<Path>? = null

    /**
     * Field initializers run in declaration order, so this must stay above the two lists that take
     * it as a constructor argument. Each Language key selects the parser provider for that
     * language.
     */
    private val syntaxNodeProvider = CachedSyntaxNodeProvider(
        JVMLanguageProvider, JVMDocumentProvider,
        mapOf(
            Language.kotlin to KotlinParserProvider,
            Language.java to JavaParserProvider,
            Language.python to PythonParserProvider,
            Language.javaScript to JsxParserProvider,
            Language.typeScript to TxParserProvider,
            Language.go to GoParserProvider,
            Language.rust to RustParserProvider,
        )
    )
    /**
     * Holds one collector per language, in the same order as the parser map. Adding a language
     * means adding it to the parser map, to this list, to localResolveProviders and to
     * queriedLanguages.
     */
    internal val symbolCollectors: List<SymbolCollector<Path>> = listOf (
        KotlinSymbolCollector(JVMLanguageProvider, JVMDocumentProvider, syntaxNodeProvider),
        JavaSymbolCollector(JVMLanguageProvider, JVMDocumentProvider, syntaxNodeProvider),
        PythonSymbolCollector(JVMLanguageProvider, JVMDocumentProvider, syntaxNodeProvider),
        JavascriptSymbolCollector(JVMLanguageProvider, JVMDocumentProvider, syntaxNodeProvider),
        TypescriptSymbolCollector(JVMLanguageProvider, JVMDocumentProvider, syntaxNodeProvider),
        GoSymbolCollector(JVMLanguageProvider, JVMDocumentProvider, syntaxNodeProvider),
        RustSymbolCollector(JVMLanguageProvider, JVMDocumentProvider, syntaxNodeProvider),
    )
    /**
     * Parallel to symbolCollectors: same seven languages, same constructor arguments, but typed on
     * Path with Long as the second type argument.
     */
    internal val localResolveProviders: List<LocalResolveProvider<Path, Long>> = listOf(
        KotlinLocalResolveProvider(JVMLanguageProvider, JVMDocumentProvider, syntaxNodeProvider),
        JavaLocalResolveProvider(JVMLanguageProvider, JVMDocumentProvider, syntaxNodeProvider),
        PythonLocalResolveProvider(JVMLanguageProvider, JVMDocumentProvider, syntaxNodeProvider),
        JavascriptLocalResolveProvider(JVMLanguageProvider, JVMDocumentProvider, syntaxNodeProvider),
        TypescriptLocalResolveProvider(JVMLanguageProvider, JVMDocumentProvider, syntaxNodeProvider),
        GoLocalResolveProvider(JVMLanguageProvider, JVMDocumentProvider, syntaxNodeProvider),
        RustLocalResolveProvider(JVMLanguageProvider, JVMDocumentProvider, syntaxNodeProvider),
    )
    /**
     * Lists the same seven languages that have entries in the parser map and both lists above.
     */
    internal val queriedLanguages = LanguageSet.of(Language.kotlin, Language.java, Language.python, Language.javaScript, Language.typeScript, Language.go, Language.rust)

    internal val logger = LoggerFactory.create(FuzzyResolveApi::class)

    /**
     * Uses an expression body, so setup returns whatever routing returns; configureRouting
     * receives the routing receiver as this.
     */
    fun setup(application: Application) = application.routing {
        configureRouting(this)
    }

    object Index : TypedApi<Index.Request, Index.Response> {
        /**
         * Only projectRoot is required; kotlinx.serialization fills the other fields from their
         * defaults when a request omits them. pathsToIgnore is a single string with names
         * separated by pipes.
         */
        @Serializable
        data class Request(
            val projectRoot: String,
            val pathsToIgnore: String = "build|node_modules|out|testData",
            val maxFileSize: Long = 10485760, // 10 MB
            val maxDepth: Int = 30,
            val maxFilesProcessed: Int = 30000
        )

        /**
         * Reports only success or failure and carries no details about what was indexed.
         */
        @Serializable
        data class Response(
            val isSuccessful: Boolean
        )

        /**
         * Both body types come from the private typeInfo helper, which keeps the full KType as
         * well as the class.
         */
        override val requestType: TypeInfo<Request> = typeInfo()
        override val responseType: TypeInfo<Response> = typeInfo()
        override val httpMethod: HttpMethod = HttpMethod.Post
        override val path: String = "/fuzzy-resolve/index"
    }
    object GetDefinitions : TypedApi<GetDefinitions.Request, GetDefinitions.Response> {
        /**
         * maxItems defaults to 100 and caps the number of definitions in the response.
         */
        @Serializable
        data class Request(
            val filePath: String,
            val position: DocumentProvider.Position,
            val maxItems: Int = 100
        )

        @Serializable
        data class Response(
            val definitions: List<Definition>
        )

        /**
         * Uses the same path-plus-Position shape as the request, so a returned definition can be
         * sent back as the next request's location.
         */
        @Serializable
        data class Definition(
            val filePath: String,
            val position: DocumentProvider.Position
        )

        override val requestType: TypeInfo<Request> = typeInfo()
        override val responseType: TypeInfo<Response> = typeInfo()
        override val httpMethod: HttpMethod = HttpMethod.Post
        /**
         * Shares the /fuzzy-resolve prefix with Index, and both endpoints use POST.
         */
        override val path: String = "/fuzzy-resolve/get-definitions"
    }
}

/**
 * The [TypeInfo] of a reified body type, as the typed API descriptors above declare it.
 */
private inline fun <reified T : Any> typeInfo(): TypeInfo<T> = TypeInfo(typeOf<T>(), T::class)
