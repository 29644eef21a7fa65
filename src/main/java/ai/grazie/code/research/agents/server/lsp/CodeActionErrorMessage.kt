/*
 * Lazily yields the message of a failed path resolution; the wrapped path must be the Error
 * variant, or the cast throws.
 */
package ai.grazie.code.research.agents.server.lsp

import ai.grazie.code.research.agents.server.FileSystemApi

class CodeActionErrorMessage(private val resolvedPath: FileSystemApi.ResolvedPath) : () -> String {
    override fun invoke(): String = (resolvedPath as FileSystemApi.ResolvedPath.Error).message
}
