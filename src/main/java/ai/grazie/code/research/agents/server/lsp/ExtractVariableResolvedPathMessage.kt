/*
 * Wraps a resolved path and returns its error message when invoked, for use as a log message
 * supplier.
 */
package ai.grazie.code.research.agents.server.lsp

import ai.grazie.code.research.agents.server.FileSystemApi

internal class ExtractVariableResolvedPathMessage(
    private val resolvedPath: FileSystemApi.ResolvedPath,
) : () -> String {
    /**
     * This must only be constructed with an Error, or the cast throws when invoked.
     */
    override fun invoke(): String = (resolvedPath as FileSystemApi.ResolvedPath.Error).message
}
