/*
 * Handles an index request by resolving the requested project root directory. On success, it
 * replaces the shared FuzzyResolveApi.symbolIndex with a new SymbolIndex rooted there. That index
 * uses the request's ignore pattern and size, depth and file-count limits. It then starts building
 * the index on the application's scope and answers success at once. If resolution fails, it logs
 * the error and answers Bad Request with the resolver's message.
 */
package ai.grazie.code.research.agents.server

import ai.grazie.cloud.routing.builder.Pipeline
import ai.grazie.code.features.resolve.SymbolIndex
import ai.grazie.code.files.jvm.JVMFileSystemProvider
import ai.grazie.code.files.jvm.JVMLanguageProvider
import ai.grazie.code.insight.jvm.JVMWorkspaceProvider
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import kotlinx.coroutines.launch

suspend fun Pipeline<FuzzyResolveApi.Index.Request>.handleIndexRequest(request: FuzzyResolveApi.Index.Request) {
    when (val resolvedPath = FileSystemApi.resolveDirectory(request.projectRoot)) {
        is FileSystemApi.ResolvedPath.Success -> {
            // The absolute root serves as both the index's project directory and its only source
            // root.
            val projectRoot = resolvedPath.path.toAbsolutePath()
            FuzzyResolveApi.symbolIndex = SymbolIndex(
                projectDirectory = projectRoot,
                symbolCollectors = FuzzyResolveApi.symbolCollectors,
                select = JVMFileSystemProvider.Select,
                read = JVMFileSystemProvider.Read,
                langs = JVMLanguageProvider,
                workspace = JVMWorkspaceProvider(
                    srcRoots = setOf(projectRoot),
                    excludePathsPattern = request.pathsToIgnore.toRegex()
                ),
                maxFileSize = request.maxFileSize,
                maxDepth = request.maxDepth,
                maxFilesProcessed = request.maxFilesProcessed
            )
            // Build the index in the background on the application's scope
            val symbolIndex = FuzzyResolveApi.symbolIndex
            call.application.launch {
                // Builds the index made here, even when a later request has already swapped in a
                // newer one.
                symbolIndex?.build()
            }
            // This reply does not wait for build(), so success means the index was created, not
            // built.
            call.respond(FuzzyResolveApi.Index.Response(isSuccessful = true))
        }

        is FileSystemApi.ResolvedPath.Error -> {
            FuzzyResolveApi.logger.error(ResolvedPathErrorMessage(resolvedPath))
            // The status is set before respond so the error message goes out with 400 rather than
            // the default status.
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(resolvedPath.message)
        }
    }
}
