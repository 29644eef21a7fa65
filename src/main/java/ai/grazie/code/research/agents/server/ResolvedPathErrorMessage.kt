/*
 * Supplies an Error path's message on demand; the cast fails for any other variant.
 */
package ai.grazie.code.research.agents.server

internal class ResolvedPathErrorMessage(private val resolvedPath: FileSystemApi.ResolvedPath) : () -> String {
    override fun invoke(): String {
        return (resolvedPath as FileSystemApi.ResolvedPath.Error).message
    }
}
