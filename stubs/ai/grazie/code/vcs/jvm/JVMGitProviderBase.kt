// Stand-in for the code engine's git access (ai.grazie.code.vcs.jvm), which no registry serves:
// runs the git command line in the repository.
package ai.grazie.code.vcs.jvm

import java.io.IOException
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

abstract class JVMGitProviderBase {
    /** The repository to run git in, or null when there is none. */
    abstract fun getRepositoryRoot(): Path?

    /**
     * Runs `git args...` in [workingDir] and returns its standard output.
     *
     * @throws IOException when git cannot be started or exits with a non-zero code; the message is
     * git's error output (its standard output when that is empty).
     */
    protected suspend fun git(vararg args: String, workingDir: Path): String = withContext(Dispatchers.IO) {
        val process = ProcessBuilder(listOf("git") + args)
            .directory(workingDir.toFile())
            .apply { environment()["GIT_TERMINAL_PROMPT"] = "0" }
            .start()
        process.outputStream.close()
        val (output, errors) = coroutineScope {
            val output = async { process.inputStream.bufferedReader().use { it.readText() } }
            val errors = async { process.errorStream.bufferedReader().use { it.readText() } }
            output.await() to errors.await()
        }
        val exitCode = process.waitFor()
        if (exitCode != 0) {
            throw IOException(errors.trim().ifEmpty { output.trim() }.ifEmpty { "git exited with code $exitCode" })
        }
        output
    }
}
