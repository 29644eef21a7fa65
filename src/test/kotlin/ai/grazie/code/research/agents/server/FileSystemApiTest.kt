/*
 * Checks the file-system endpoints: setting and reading the working dir, listing, creating and
 * deleting entries, and keeping every path inside the working dir, symbolic links included. Each
 * test starts its own service and sets the working dir before any other call, apart from the last,
 * which clears the shared FileSystemApi.workingDir directly.
 */
package ai.grazie.code.research.agents.server

import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.createFile
import kotlin.io.path.createSymbolicLinkPointingTo
import kotlin.io.path.exists
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.io.TempDir

class FileSystemApiTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `set-working-dir creates the directory and get-working-dir returns it`() = serviceTest {
        // Neither "new" nor "project" exists yet, so setting the dir must create both levels.
        val workingDir = dir.resolve("new/project")
        assertEquals(HttpStatusCode.OK, setWorkingDir(workingDir).status)
        assertTrue(workingDir.isDirectory())
        val body = client.get("/file-system/get-working-dir").bodyAsText()
        assertEquals(workingDir.toString(), jsonOf(body)["workingDir"]!!.jsonPrimitive.content)
    }

    @Test
    fun `list-directory lists the entries relative to the working dir`() = serviceTest {
        dir.resolve("src/main").createDirectories()
        dir.resolve("src/a.txt").createFile()
        setWorkingDir(dir)
        val body = client.postJson("/file-system/list-directory", """{"directory": "src"}""").bodyAsText()
        // The entries come back as paths relative to the working dir, in name order, with the file
        // and the directory mixed.
        assertEquals("""{"contents":["src/a.txt","src/main"]}""", body)
    }

    @Test
    fun `create-directory and create-file make the entries`() = serviceTest {
        setWorkingDir(dir)
        // An empty parentDirectory stands for the working dir itself, and a name may hold several
        // levels, so "a/b" makes both.
        val madeDir = client.postJson("/file-system/create-directory", """{"parentDirectory": "", "name": "a/b"}""")
        assertEquals(HttpStatusCode.OK, madeDir.status)
        assertTrue(dir.resolve("a/b").isDirectory())
        val madeFile = client.postJson("/file-system/create-file", """{"parentDirectory": "a", "name": "f.txt"}""")
        assertEquals(HttpStatusCode.OK, madeFile.status)
        assertTrue(dir.resolve("a/f.txt").isRegularFile())
        // A file that exists already is not made again.
        val again = client.postJson("/file-system/create-file", """{"parentDirectory": "a", "name": "f.txt"}""")
        // A second create-file for an existing file is expected to answer 500, not 400.
        assertEquals(HttpStatusCode.InternalServerError, again.status)
    }

    @Test
    fun `delete-file removes the file`() = serviceTest {
        dir.resolve("gone.txt").createFile()
        setWorkingDir(dir)
        val response = client.postJson("/file-system/delete-file", """{"parentDirectory": "", "name": "gone.txt"}""")
        assertEquals(HttpStatusCode.OK, response.status)
        assertFalse(dir.resolve("gone.txt").exists())
    }

    @Test
    fun `paths outside the working dir are refused`() = serviceTest {
        val workingDir = dir.resolve("work").createDirectories()
        dir.resolve("outside.txt").createFile()
        setWorkingDir(workingDir)

        // ".." leaves the working dir, so listing it is refused with 400 and a quoted message.
        val listed = client.postJson("/file-system/list-directory", """{"directory": ".."}""")
        assertEquals(HttpStatusCode.BadRequest, listed.status)
        assertEquals("\"Not allowed to access directories outside the working dir\"", listed.bodyAsText())
        // Both create endpoints refuse a name that leads out of the working dir and report the
        // name as given.
        for (job in listOf("create-directory", "create-file")) {
            val response = client.postJson("/file-system/$job", """{"parentDirectory": "", "name": "../x"}""")
            assertEquals(HttpStatusCode.BadRequest, response.status)
            assertEquals("\"Invalid name: ../x\"", response.bodyAsText())
        }
        val deleted = client.postJson("/file-system/delete-file", """{"parentDirectory": "", "name": "../outside.txt"}""")
        // The delete is refused, and the file outside must still be there; "x" must not have been
        // made beside the working dir either.
        assertEquals(HttpStatusCode.BadRequest, deleted.status)
        assertTrue(dir.resolve("outside.txt").exists())
        assertFalse(dir.resolve("x").exists())

        // Through a link to a directory outside, ".." leads back inside the working dir, not beside the link's target.
        workingDir.resolve("link").createSymbolicLinkPointingTo(dir.resolve("sub").createDirectories())
        client.postJson("/file-system/delete-file", """{"parentDirectory": "", "name": "link/../outside.txt"}""")
        // workingDir/outside.txt does not exist, so nothing is deleted and the outer file is
        // untouched.
        assertTrue(dir.resolve("outside.txt").exists())
        client.postJson("/file-system/create-file", """{"parentDirectory": "", "name": "link/../made.txt"}""")
        // The file is created inside the working dir, not in dir beside the link's target.
        assertTrue(workingDir.resolve("made.txt").exists())
        assertFalse(dir.resolve("made.txt").exists())
    }

    @Test
    fun `an unset working dir is reported`() = serviceTest {
        // FileSystemApi.workingDir is shared state, so the test sets it to null directly, with no
        // request.
        FileSystemApi.workingDir = null
        // The null is reported as the string "null" rather than JSON null.
        assertEquals("""{"workingDir":"null"}""", client.get("/file-system/get-working-dir").bodyAsText())
        val listed = client.postJson("/file-system/list-directory", """{"directory": ""}""")
        assertEquals(HttpStatusCode.BadRequest, listed.status)
        assertEquals("\"Working dir is null\"", listed.bodyAsText())
    }
}
