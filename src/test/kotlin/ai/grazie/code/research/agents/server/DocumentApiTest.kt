/*
 * Checks the document endpoints: reading a file's text, replacing all of it or a range of it, and
 * the 400 answer for a file that does not exist.
 */
package ai.grazie.code.research.agents.server

import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import java.nio.file.Path
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import org.junit.jupiter.api.io.TempDir

class DocumentApiTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `get-file-text returns the text`() = serviceTest {
        dir.resolve("a.txt").writeText("line one\nline two\n")
        setWorkingDir(dir)
        val response = client.postJson("/document/get-file-text", """{"filePath": "a.txt"}""")
        assertEquals("""{"text":"line one\nline two\n"}""", response.bodyAsText())
    }

    @Test
    fun `set-file-text replaces the whole text, or a range given by 0-based line and column`() = serviceTest {
        val file = dir.resolve("a.txt").apply { writeText("fun a() {\n    return 1\n}\n") }
        setWorkingDir(dir)

        val range = """{"start": {"line": 1, "column": 11}, "end": {"line": 2, "column": 0}}"""
        val ranged = client.postJson("/document/set-file-text", """{"filePath": "a.txt", "text": "2;\n", "range": $range}""")
        assertEquals(HttpStatusCode.OK, ranged.status)
        assertEquals("fun a() {\n    return 2;\n}\n", file.readText())

        // Without a range the whole file is replaced.
        val whole = client.postJson("/document/set-file-text", """{"filePath": "a.txt", "text": "new"}""")
        assertEquals(HttpStatusCode.OK, whole.status)
        assertEquals("new", file.readText())
    }

    @Test
    fun `a missing file is answered 400`() = serviceTest {
        setWorkingDir(dir)
        val response = client.postJson("/document/get-file-text", """{"filePath": "missing.txt"}""")
        assertEquals(HttpStatusCode.BadRequest, response.status)
        // The message is sent as a JSON string, so the body carries the quotes.
        assertEquals("\"File does not exist\"", response.bodyAsText())
    }
}
