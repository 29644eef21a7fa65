package ai.grazie.code.research.agents.server

internal class ResolvedPathErrorMessage(
    private val resolvedPath: FileSystemApi.ResolvedPath
) : () -> String {
    /**
     * Casts unchecked; only valid when constructed with an Error result.
     */
    override fun invoke(): String = (resolvedPath as FileSystemApi.ResolvedPath.Error).message
}
