/*
 * Describes LSP operations as typed HTTP API descriptors, one class per operation, each built from
 * a language identifier. Every descriptor pairs POST with a path of the form
 * /lsp/<languageId>/<operation> and exposes TypeInfo values for its request and response types.
 * Payloads are nested @Serializable data classes, so kotlinx.serialization can encode them. Init
 * and Shutdown declare no request type, while the other operations send a file path plus either a
 * position or a range.
 */
package ai.grazie.code.research.agents.server.lsp

import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.model.cloud.HttpMethod
import ai.grazie.model.cloud.TypeInfo
import ai.grazie.model.cloud.TypedApi
import ai.grazie.model.cloud.UnitTypedApi
import kotlinx.serialization.Serializable
import kotlin.reflect.typeOf

/**
 * Holds no state; each descriptor instance computes its path once, at construction, from the
 * languageId it is given.
 */
object LspEndpoints {
    /**
     * Implements UnitTypedApi, so only a response type is declared; for example, Init("kotlin")
     * targets POST /lsp/kotlin/init.
     */
    open class Init(languageId: String) : UnitTypedApi<Unit> {
        /**
         * TypeInfo keeps both the full KType from typeOf, which retains generic arguments, and the
         * KClass.
         */
        override val responseType: TypeInfo<Unit> = TypeInfo(typeOf<Unit>(), Unit::class)
        override val httpMethod: HttpMethod = HttpMethod.Post
        override val path: String = "/lsp/$languageId/init"
    }

    open class Shutdown(languageId: String) : UnitTypedApi<Unit> {
        override val responseType: TypeInfo<Unit> = TypeInfo(typeOf<Unit>(), Unit::class)
        override val httpMethod: HttpMethod = HttpMethod.Post
        override val path: String = "/lsp/$languageId/shutdown"
    }

    /**
     * The response holds definitions as a list, so one position can yield several locations or
     * none.
     */
    open class GoToDefinition(languageId: String) : TypedApi<GoToDefinition.Request, GoToDefinition.Response> {
        @Serializable
        data class Request(val filePath: String, val position: DocumentProvider.Position)

        @Serializable
        data class Response(val definitions: List<Location>)

        /**
         * typeOf is resolved for each nested class, so every endpoint describes its own Request
         * even where the fields match another endpoint's.
         */
        override val requestType: TypeInfo<Request> = TypeInfo(typeOf<Request>(), Request::class)
        override val responseType: TypeInfo<Response> = TypeInfo(typeOf<Response>(), Response::class)
        override val httpMethod: HttpMethod = HttpMethod.Post
        override val path: String = "/lsp/$languageId/get-definition"
    }

    open class SignatureHelp(languageId: String) : TypedApi<SignatureHelp.Request, SignatureHelp.Response> {
        @Serializable
        data class Request(val filePath: String, val position: DocumentProvider.Position)

        @Serializable
        data class Response(val signatureHelp: List<SignatureInfo>)

        override val requestType: TypeInfo<Request> = TypeInfo(typeOf<Request>(), Request::class)
        override val responseType: TypeInfo<Response> = TypeInfo(typeOf<Response>(), Response::class)
        override val httpMethod: HttpMethod = HttpMethod.Post
        override val path: String = "/lsp/$languageId/signature-help"
    }

    /**
     * Declares Unit as the response type, so a successful call carries no payload describing the
     * edits.
     */
    open class RenameSymbol(languageId: String) : TypedApi<RenameSymbol.Request, Unit> {
        @Serializable
        data class Request(val filePath: String, val position: DocumentProvider.Position, val newName: String)

        override val requestType: TypeInfo<Request> = TypeInfo(typeOf<Request>(), Request::class)
        override val responseType: TypeInfo<Unit> = TypeInfo(typeOf<Unit>(), Unit::class)
        override val httpMethod: HttpMethod = HttpMethod.Post
        override val path: String = "/lsp/$languageId/rename-symbol"
    }

    open class CodeActions(languageId: String) : TypedApi<CodeActions.Request, CodeActions.Response> {
        @Serializable
        data class Request(val filePath: String, val range: DocumentProvider.DocumentRange)

        @Serializable
        data class Response(val actions: List<CodeActionDescription>)

        override val requestType: TypeInfo<Request> = TypeInfo(typeOf<Request>(), Request::class)
        override val responseType: TypeInfo<Response> = TypeInfo(typeOf<Response>(), Response::class)
        override val httpMethod: HttpMethod = HttpMethod.Post
        override val path: String = "/lsp/$languageId/code-actions"
    }

    /**
     * Takes a document range rather than a single position, plus the name for the new variable;
     * the result comes back as one String in actions, not as a structured list like the one
     * CodeActions returns.
     */
    open class ExtractVariable(languageId: String) : TypedApi<ExtractVariable.Request, ExtractVariable.Response> {
        @Serializable
        data class Request(val filePath: String, val range: DocumentProvider.DocumentRange, val newName: String)

        @Serializable
        data class Response(val actions: String)

        override val requestType: TypeInfo<Request> = TypeInfo(typeOf<Request>(), Request::class)
        override val responseType: TypeInfo<Response> = TypeInfo(typeOf<Response>(), Response::class)
        override val httpMethod: HttpMethod = HttpMethod.Post
        override val path: String = "/lsp/$languageId/extract-variable"
    }

    /**
     * Has the same request and response shape as ExtractVariable and differs only in the
     * extract-function path segment.
     */
    open class ExtractFunction(languageId: String) : TypedApi<ExtractFunction.Request, ExtractFunction.Response> {
        @Serializable
        data class Request(val filePath: String, val range: DocumentProvider.DocumentRange, val newName: String)

        @Serializable
        data class Response(val actions: String)

        override val requestType: TypeInfo<Request> = TypeInfo(typeOf<Request>(), Request::class)
        override val responseType: TypeInfo<Response> = TypeInfo(typeOf<Response>(), Response::class)
        override val httpMethod: HttpMethod = HttpMethod.Post
        override val path: String = "/lsp/$languageId/extract-function"
    }
}
