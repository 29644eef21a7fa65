/*
 * Feeds FunctionsNamesHandler's error log the resolution message; invoke throws unless built from
 * a ResolvedPath.Error.
 */
package ai.grazie.code.research.agents.server

import ai.grazie.code.research.agents.server.FileSystemApi.ResolvedPath

internal class FunctionsNamesErrorMessage(private val resolvedPath: ResolvedPath) : () -> String {
    override fun invoke(): String = (resolvedPath as ResolvedPath.Error).message
}
