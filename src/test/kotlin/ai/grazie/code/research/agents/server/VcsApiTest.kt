/*
 * Tests the git endpoints against a real repository that git init creates in a JUnit temp dir, so
 * the git command must be on the PATH. The git helper runs commands straight in that repository,
 * both to set up history and to check what an endpoint did. result reads the isSuccessful and
 * output fields that each endpoint answers with. Every test points the server's working dir at the
 * repository before its first endpoint call.
 */
package ai.grazie.code.research.agents.server

import io.ktor.client.request.get
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import java.nio.file.Path
import kotlin.io.path.exists
import kotlin.io.path.writeText
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.io.TempDir

class VcsApiTest {
    @TempDir
    lateinit var repo: Path

    @BeforeTest
    fun initRepository() {
        // A local identity and no signing let commits succeed, both here and through the
        // endpoints, whatever the user's global git config holds.
        git("init", "-q")
        git("config", "user.email", "test@example.com")
        git("config", "user.name", "Test")
        git("config", "commit.gpgsign", "false")
    }

    private fun git(vararg args: String): String {
        // Merging stderr into the output makes git's error text the message of the failed check
        // below.
        val process = ProcessBuilder(listOf("git") + args).directory(repo.toFile()).redirectErrorStream(true).start()
        // The output is read to its end before waitFor, and a nonzero exit code throws with that
        // output as the message.
        return process.inputStream.bufferedReader().readText().also { check(process.waitFor() == 0) { it } }
    }

    private class Result(val isSuccessful: Boolean, val output: String)

    private suspend fun HttpResponse.result(): Result = jsonOf(bodyAsText()).let {
        /**
         * A missing field throws at !!, and content gives the string without its JSON quotes.
         */
        Result(it["isSuccessful"]!!.jsonPrimitive.boolean, it["output"]!!.jsonPrimitive.content)
    }

    @Test
    fun `status, add, commit and log`() = serviceTest {
        repo.resolve("a.txt").writeText("a")
        setWorkingDir(repo)
        // The untracked a.txt shows up in the status output.
        assertContains(client.get("/vcs/git-status").result().output, "a.txt")

        assertTrue(client.postJson("/vcs/git-add", """{"fileNames": ["a.txt"]}""").result().isSuccessful)
        // An A in the first column means staged as new, so the add reached the index.
        assertContains(git("status", "--short"), "A  a.txt")
        val commit = client.postJson("/vcs/git-commit", """{"commitMessage": "first commit"}""").result()
        assertTrue(commit.isSuccessful, commit.output)

        repo.resolve("a.txt").writeText("b")
        // The second commit is made with git directly, and -a stages the changed a.txt.
        git("commit", "-qam", "second commit")
        // A limit of 1 keeps only the newest commit, so the first message must be absent.
        val log = client.postJson("/vcs/git-log", """{"limit": 1}""").result()
        assertContains(log.output, "second commit")
        assertFalse(log.output.contains("first commit"))
    }

    @Test
    fun `rm and reset`() = serviceTest {
        repo.resolve("a.txt").writeText("a")
        git("add", "a.txt")
        git("commit", "-qm", "first")
        setWorkingDir(repo)

        // The removal takes the file out of the working tree as well as the index.
        assertTrue(client.postJson("/vcs/git-rm", """{"fileNames": ["a.txt"]}""").result().isSuccessful)
        assertFalse(repo.resolve("a.txt").exists())
        git("commit", "-qm", "second")
        // Resetting one commit drops second, which leaves only first in the log.
        assertTrue(client.postJson("/vcs/git-reset", """{"commitsCount": 1}""").result().isSuccessful)
        assertEquals("first\n", git("log", "--format=%s"))
    }

    @Test
    fun `branch and checkout`() = serviceTest {
        // The empty commit gives HEAD something for the new branch to point at.
        git("commit", "-q", "--allow-empty", "-m", "first")
        setWorkingDir(repo)

        assertTrue(client.postJson("/vcs/git-branch", """{"branchName": "feature"}""").result().isSuccessful)
        assertTrue(client.postJson("/vcs/git-checkout", """{"branchName": "feature"}""").result().isSuccessful)
        assertEquals("feature\n", git("branch", "--show-current"))
    }

    @Test
    fun `failures come back unsuccessful with the reason`() = serviceTest {
        setWorkingDir(repo)
        val checkout = client.postJson("/vcs/git-checkout", """{"branchName": "missing"}""").result()
        assertFalse(checkout.isSuccessful)
        assertContains(checkout.output, "did not match any file(s) known to git")

        // A name that looks like an option is turned down with this exact text instead of git's
        // own output.
        val option = client.postJson("/vcs/git-branch", """{"branchName": "-D"}""").result()
        assertFalse(option.isSuccessful)
        assertEquals("Invalid branch name: -D", option.output)

        // workingDir is shared state on FileSystemApi. Clearing it directly shows that status
        // reports the missing dir as its output, and the next test's setWorkingDir sets it again.
        FileSystemApi.workingDir = null
        assertEquals("Working dir is null", client.get("/vcs/git-status").result().output)
    }
}
