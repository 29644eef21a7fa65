/*
 * Runs git commands in the working directory resolved by FileSystemApi and wraps each outcome in a
 * VcsApi.Response; git runs only via execute, which reports a missing root or an IOException as a
 * failed response.
 */
package ai.grazie.code.research.agents.server

import ai.grazie.code.vcs.jvm.JVMGitProviderBase

import java.io.IOException
import java.nio.file.Path

internal class GitProvider : JVMGitProviderBase() {

    override fun getRepositoryRoot(): Path? = when (val workingDir = FileSystemApi.resolveWorkingDir()) {
        is FileSystemApi.ResolvedPath.Success -> workingDir.path
        is FileSystemApi.ResolvedPath.Error -> null
    }

    private suspend fun execute(vararg args: String): VcsApi.Response {
        // The root is resolved anew on each call; if resolution fails, git never runs.
        val repositoryRoot = getRepositoryRoot() ?: return VcsApi.Response(false, "Working dir is null")

        return try {
            val gitResult = git(*args, workingDir = repositoryRoot)
            VcsApi.Response(true, gitResult)
        } catch (e: IOException) {
            VcsApi.Response(false, e.message ?: "Unknown error")
        }
    }

    suspend fun status() = execute("status")

    suspend fun log(limit: Int) = execute("log", "-n $limit")

    /**
     * The "--" makes git read every following name as a path, even one starting with a dash.
     */
    suspend fun add(fileNames: List<String>) = execute("add", "--", *fileNames.toTypedArray())

    suspend fun rm(fileNames: List<String>) = execute("rm", "--", *fileNames.toTypedArray())

    suspend fun commit(commitMessage: String) = execute("commit", "-m", commitMessage)

    suspend fun reset(commitsCount: Int) = execute("reset", "HEAD~${commitsCount}")

    suspend fun branch(branchName: String) =
        if (looksLikeOption(branchName)) VcsApi.Response(false, "Invalid branch name: $branchName")
        else execute("branch", branchName)

    suspend fun checkout(branchName: String) =
        if (looksLikeOption(branchName)) VcsApi.Response(false, "Invalid branch name: $branchName")
        else execute("checkout", branchName)

    /**
     * Branch and checkout pass the name without "--", so longer dash-led names are refused; a lone
     * "-" passes.
     */
    private fun looksLikeOption(name: String): Boolean = name.length > 1 && name.startsWith("-")
}
