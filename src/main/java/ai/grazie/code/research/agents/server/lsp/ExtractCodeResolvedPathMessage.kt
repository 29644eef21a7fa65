/*
 * Wraps a resolved path and, when invoked, returns its error message as a function value.
 */
package ai.grazie.code.research.agents.server.lsp

import ai.grazie.code.research.agents.server.FileSystemApi

internal class ExtractCodeResolvedPathMessage(
    private val resolvedPath: FileSystemApi.ResolvedPath,
) : () -> String {
    /**
     * This must only be constructed with an Error; a Success makes this cast throw when invoked.
     */
    override fun invoke(): String = (resolvedPath as FileSystemApi.ResolvedPath.Error).message
}
