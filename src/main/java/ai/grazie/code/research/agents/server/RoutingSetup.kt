/*
 * Registers two endpoints on a Ktor routing: an index endpoint passed to handleIndexRequest, and a
 * definitions endpoint handled below. The definitions handler resolves the request path, reads the
 * file text and converts the request position into an offset. It then asks a DummyResolveProvider
 * built over the shared FuzzyResolveApi index and settings for matching definitions. Each failure
 * ends the call with a status and a text message: a bad path or unreadable file gives 400, a null
 * index gives 503, and an exception gives 500.
 */
package ai.grazie.code.research.agents.server

import ai.grazie.cloud.routing.builder.Pipeline
import ai.grazie.cloud.routing.types.endpoint
import ai.grazie.code.features.resolve.DummyResolveProvider
import ai.grazie.code.files.jvm.JVMDocumentProvider
import ai.grazie.code.files.jvm.JVMLanguageProvider
import ai.grazie.code.files.model.Documents
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.Routing
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList

internal fun configureRouting(routing: Routing) {
    routing.endpoint(FuzzyResolveApi.Index).handle { handleIndexRequest(it) }
    routing.endpoint(FuzzyResolveApi.GetDefinitions).handle { request ->
        handleResolveRequest(request)
    }
}

private suspend fun Pipeline<FuzzyResolveApi.GetDefinitions.Request>.handleResolveRequest(
    request: FuzzyResolveApi.GetDefinitions.Request,
) {
    // A path error is logged and answered with 400 before any file is read, and return stops the
    // handler so no second response is sent.
    val path = when (val resolvedPath = FileSystemApi.resolveFile(request.filePath)) {
        is FileSystemApi.ResolvedPath.Success -> resolvedPath.path
        is FileSystemApi.ResolvedPath.Error -> {
            FuzzyResolveApi.logger.error(ResolvedPathErrorMessage(resolvedPath))
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(resolvedPath.message)
            return
        }
    }

    try {
        val reference = path.toAbsolutePath()
        val referenceText = Documents.charsByPath(JVMDocumentProvider, reference)
        if (referenceText == null) {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond("File can not be read")
            return
        }
        val referenceOffset = Documents.toOffset(request.position, referenceText)

        // The index is read on every request, and while it is null the call gets 503 instead of a
        // resolve attempt.
        val symbolIndex = FuzzyResolveApi.symbolIndex
        if (symbolIndex == null) {
            call.response.status(HttpStatusCode.ServiceUnavailable)
            call.respond("Index is not ready")
            return
        }

        val resolveProvider = DummyResolveProvider(
            symbolIndex = symbolIndex,
            localResolveProviders = FuzzyResolveApi.localResolveProviders,
            languageProvider = JVMLanguageProvider,
            documentProvider = JVMDocumentProvider,
            availableLanguages = FuzzyResolveApi.queriedLanguages
        )

        val resolved = resolveProvider.resolve(reference, referenceOffset)

        // take stops collecting the resolve flow after maxItems results, so a maxItems of 5 yields
        // at most 5 definitions. Each result's offset is turned back into a position by reading
        // its file again, and the !! throws into the catch below if that file can't be read.
        val definitions = resolved.take(request.maxItems).toList().map { pos ->
            FuzzyResolveApi.GetDefinitions.Definition(
                filePath = pos.path.toString(),
                position = Documents.toPosition(pos.offset, Documents.charsByPath(JVMDocumentProvider, pos.path)!!),
            )
        }

        call.respond(FuzzyResolveApi.GetDefinitions.Response(definitions))
    } catch (e: Exception) {
        FuzzyResolveApi.logger.error(GetDefinitionsFailedMessage, e)
        call.response.status(HttpStatusCode.InternalServerError)
        call.respond(e.message ?: "Unknown error")
    }
}
