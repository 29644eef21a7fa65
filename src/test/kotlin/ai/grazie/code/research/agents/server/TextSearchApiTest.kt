/*
 * Checks the text search endpoint through an in-process Ktor test application over a three-file
 * tree in a JUnit temp dir. withTree writes the files, installs service() and points the server at
 * the tree with set-working-dir before each test body runs, so relative paths in requests and
 * results are taken against that dir. search posts a Search.Request whose defaults cut nothing
 * from this tree. hits turns the response into short strings, which the tests compare as sets when
 * the walk order does not matter and as lists when it does.
 */
package ai.grazie.code.research.agents.server

import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.server.testing.ApplicationTestBuilder
import io.ktor.server.testing.testApplication
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.io.TempDir

class TextSearchApiTest {
    @TempDir
    lateinit var workDir: Path

    /**
     * ignoreUnknownKeys lets hits decode a Response even if it carries fields these tests never
     * read.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * a.txt and the files below it; build/ and sub/ each hold one more "foo".
     */
    private fun withTree(block: suspend ApplicationTestBuilder.() -> Unit) = testApplication {
        workDir.resolve("a.txt").writeText("foo bar foo\nbaz foo x.y xzy\n")
        workDir.resolve("sub").createDirectories().resolve("b.txt").writeText("  foo\n")
        workDir.resolve("build").createDirectories().resolve("c.txt").writeText("foo\n")
        application { service() }
        val set = client.post("/file-system/set-working-dir") {
            contentType(ContentType.Application.Json)
            // Encoding the path as a JSON string escapes any backslash or quote in it before it
            // goes into the hand-written body.
            setBody("""{"workingDir": ${json.encodeToString(workDir.toString())}}""")
        }
        // A failed set-working-dir stops the test here, before the block runs.
        assertEquals(HttpStatusCode.OK, set.status)
        block()
    }

    private suspend fun HttpClient.search(
        query: String, filePath: String = "", isRegex: Boolean = false, isRecursive: Boolean = true,
        pathsToIgnore: String = "", traversalLimit: Int = 100, maxItems: Int = 100,
    ): HttpResponse = post("/text-search/search") {
        contentType(ContentType.Application.Json)
        // Request takes its fields by position, in an order that differs from this method's
        // parameters, so the two lists must be kept in step.
        setBody(json.encodeToString(TextSearchApi.Search.Request(filePath, query, isRecursive, isRegex, pathsToIgnore, traversalLimit, maxItems)))
    }

    /** Results as "path start-end" with 0-based line:column, in the order returned. */
    private suspend fun HttpResponse.hits(): List<String> {
        // The body is the assertion message, so a failing status shows the server's error text.
        assertEquals(HttpStatusCode.OK, status, bodyAsText())
        return json.decodeFromString<TextSearchApi.Search.Response>(bodyAsText()).results.map {
            "${it.filePath} ${it.range.start.line}:${it.range.start.column}-${it.range.end.line}:${it.range.end.column}"
        }
    }

    @Test
    fun `literal search over a tree finds every match with its range`() = withTree {
        // There are five hits: three in a.txt and one each in sub and build, since nothing is
        // ignored by default. A set leaves the walk order out of the check.
        assertEquals(
            setOf("a.txt 0:0-0:3", "a.txt 0:8-0:11", "a.txt 1:4-1:7", "sub/b.txt 0:2-0:5", "build/c.txt 0:0-0:3"),
            client.search("foo").hits().toSet(),
        )
        // The query is literal text: the dot matches only a dot.
        assertEquals(listOf("a.txt 1:8-1:11"), client.search("x.y").hits())
        // A file path searches only that file.
        assertEquals(listOf("sub/b.txt 0:2-0:5"), client.search("foo", filePath = "sub/b.txt").hits())
    }

    @Test
    fun `regex search matches per line anchors and across lines`() = withTree {
        assertEquals(listOf("a.txt 1:8-1:11", "a.txt 1:12-1:15"), client.search("x.y", isRegex = true).hits())
        assertEquals(listOf("a.txt 1:0-1:3"), client.search("^baz", isRegex = true).hits())
        // The match starts at the second foo, 0:8, and ends after baz on the next line, 1:3, so
        // one range can span two lines.
        assertEquals(listOf("a.txt 0:8-1:3"), client.search("foo\\nbaz", isRegex = true).hits())
    }

    @Test
    fun `non-recursive search and ignored paths leave their matches out`() = withTree {
        // Only a.txt sits at the top level, with three matches, and sub and build are not entered.
        // In the ignore pattern below, the alternative a does not drop a.txt, while build and
        // b\.txt remove the other two files.
        assertEquals(3, client.search("foo", isRecursive = false).hits().size)
        // The pattern matches whole folder or file names.
        assertEquals(
            setOf("a.txt 0:0-0:3", "a.txt 0:8-0:11", "a.txt 1:4-1:7"),
            client.search("foo", pathsToIgnore = "build|b\\.txt|a").hits().toSet(),
        )
    }

    @Test
    fun `traversal limit and max items cut the results`() = withTree {
        // With a traversal limit of 1, every hit comes from a.txt. The check looks at which files
        // appear, not at how many hits there are.
        assertEquals(listOf("a.txt"), client.search("foo", traversalLimit = 1).hits().map { it.substringBefore(' ') }.distinct())
        // A maxItems of 2 keeps two of the five hits.
        assertEquals(2, client.search("foo", maxItems = 2).hits().size)
    }

    @Test
    fun `bad path and invalid expressions are answered 400`() = withTree {
        val missing = client.search("foo", filePath = "missing")
        assertEquals(HttpStatusCode.BadRequest, missing.status)
        // The message goes out through the JSON content negotiation, as in the other handlers.
        assertEquals("File does not exist", missing.bodyAsText().trim('"'))
        // An unbalanced ( does not compile as a regex, so the request is answered 400.
        assertEquals(HttpStatusCode.BadRequest, client.search("(", isRegex = true).status)
        // pathsToIgnore is compiled as a pattern even when isRegex is false, so an unclosed [ is
        // answered 400 too.
        assertEquals(HttpStatusCode.BadRequest, client.search("foo", pathsToIgnore = "[").status)
    }
}
