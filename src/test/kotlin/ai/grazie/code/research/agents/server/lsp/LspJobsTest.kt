/*
 * Runs one LSP endpoint suite against real TypeScript, Python, Rust and C++ servers, each in a
 * small temp project. PER_CLASS keeps one instance per subclass, so the project and the started
 * and ready flags carry over between test methods. OrderAnnotation runs init at 1, the shared jobs
 * at 2 to 7, subclass extras between 8 and 99 and shutdown at 100. app builds a fresh Ktor test
 * application for each test, but posts init once and waits for indexing once, because the server
 * is held by api. cleanUp stops a server left running and deletes the temp tree.
 */
package ai.grazie.code.research.agents.server.lsp

import ai.grazie.code.research.agents.server.service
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
import kotlin.io.path.createTempDirectory
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.TestMethodOrder

/** A place in a project file: 0-based line and column, as the endpoints take them. */
data class At(val file: String, val line: Int, val column: Int) {
    val json get() = """{"line":$line,"column":$column}"""
}

/** A range within one line of a project file. */
data class Span(val file: String, val line: Int, val start: Int, val end: Int, val endLine: Int = line) {
    /**
     * endLine defaults to line, so only a span that crosses lines, such as the C++ function span,
     * passes it. The end column lies past the last character: in main.ts, 16 to 25 covers add(1,
     * 2).
     */
    val json get() = """{"start":{"line":$line,"column":$start},"end":{"line":$endLine,"column":$end}}"""
}

/** The processes this JVM started whose command line holds [command], once any being shut down have gone (5 s at most). */
internal fun runningServers(command: String): Long {
    // A child whose command line is unknown becomes the empty string and never matches.
    fun count() = ProcessHandle.current().children().filter { it.info().commandLine().orElse("").contains(command) }.count()
    // Polls up to 50 times, sleeping 100 ms while more than one process matches, so a replaced
    // server has about 5 s to exit before the final count.
    repeat(50) { if (count() > 1) Thread.sleep(100) }
    return count()
}

/**
 * The LSP jobs of one language through HTTP, against its real language server in a small project
 * of [files] (`$DIR` in a text stands for the project dir). Every project declares `add` in one
 * file and calls `add(1, 2)` at [call] in another; [variable] and [function] lie in files of their
 * own. The server is started once per class and shut down by the last test.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
abstract class LspJobsTest(
    private val api: LspApi,
    private val files: Map<String, String>,
    private val call: Span,
    /** Where get-definition of the call leads; the rename starts there too. */
    private val declaration: At,
    /** The files the rename of `add` edits. */
    private val renamed: List<String>,
    private val variable: Span,
    private val function: Span,
) {
    /**
     * Created when the instance is built, which under PER_CLASS happens once per subclass. project
     * sits one level below root, so root can hold a file outside the working dir.
     */
    private val root: Path = createTempDirectory("lsp-${api.languageId}")
    protected val project: Path = root.resolve("project").createDirectories()
    private val language = api.languageId
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * started is set once init has answered 200 and is cleared by the shutdown test. cleanUp reads
     * it.
     */
    private var started = false
    /**
     * ready is set once the server has resolved the call, so only the first app of a class waits
     * for indexing.
     */
    private var ready = false

    init {
        // $DIR becomes the project path, which the C++ compile_commands.json needs. Parent dirs
        // are made for files under src/.
        files.forEach { (name, text) ->
            project.resolve(name).also { it.parent.createDirectories() }.writeText(text.replace("\$DIR", project.toString()))
        }
        // From the project, ../outside.txt resolves to this existing file, so a 400 for it can
        // only come from the path lying outside the working dir.
        root.resolve("outside.txt").writeText("outside\n")
    }

    @AfterAll
    fun cleanUp() {
        // The shutdown test clears started only after its 200. A server it failed to stop, or
        // never reached, is shut down here through api.client, without HTTP.
        if (started) api.client.shutdown()
        root.toFile().deleteRecursively()
    }

    /** Runs [block] against the app pointed at the project, with the server started and ready. */
    protected fun app(init: Boolean = true, block: suspend ApplicationTestBuilder.() -> Unit) = testApplication {
        application { service() }
        val set = client.post("/file-system/set-working-dir") {
            contentType(ContentType.Application.Json)
            setBody("""{"workingDir": ${json.encodeToString(project.toString())}}""")
        }
        assertEquals(HttpStatusCode.OK, set.status)
        // Init is posted once per class. Later tests reuse the server, which outlives each test
        // application.
        if (init && !started) {
            assertEquals(HttpStatusCode.OK, client.post("/lsp/$language/init").status)
            started = true
        }
        // Servers index the project after the handshake: until then a definition may be missing.
        if (init && !ready) {
            // Polls until get-definition of the call lands in the declaration file.
            eventually { definitions().takeIf { it.any { d -> d.filePath == declaration.file } } }
            ready = true
        }
        block()
    }

    protected suspend fun ApplicationTestBuilder.job(name: String, body: String): HttpResponse =
        client.post("/lsp/$language/$name") {
            contentType(ContentType.Application.Json)
            setBody(body)
        }

    private suspend fun ApplicationTestBuilder.definitions(): List<Location> {
        // The position is one column past the call's start, inside the name: in main.ts this is
        // column 17, the first d of add.
        val response = job("get-definition", """{"filePath":"${call.file}","position":${At(call.file, call.line, call.start + 1).json}}""")
        // A non-200 answer counts as no definition, so the caller keeps polling instead of
        // failing.
        if (response.status != HttpStatusCode.OK) return emptyList()
        return json.decodeFromString<LspEndpoints.GoToDefinition.Response>(response.bodyAsText()).definitions
    }

    /** Repeats [probe] until it gives a value, for up to two minutes. */
    protected suspend fun <T : Any> eventually(probe: suspend () -> T?): T {
        val deadline = System.currentTimeMillis() + 120_000
        while (true) {
            probe()?.let { return it }
            // Probes are 500 ms apart. Once two minutes have passed, the next empty probe fails
            // the test with the language named in the message.
            check(System.currentTimeMillis() < deadline) { "$language server never answered" }
            Thread.sleep(500)
        }
    }

    private fun text(file: String) = project.resolve(file).readText()

    /** Error texts go out as JSON strings. */
    protected suspend fun HttpResponse.message(): String = json.decodeFromString<String>(bodyAsText())

    @Test
    @Order(1)
    fun `init answers 200 and the next request is served`() = app(init = false) {
        assertEquals(HttpStatusCode.OK, client.post("/lsp/$language/init").status)
        started = true
        // Only the status is checked here, not which definition comes back.
        val response = job("get-definition", """{"filePath":"${call.file}","position":${At(call.file, call.line, call.start).json}}""")
        assertEquals(HttpStatusCode.OK, response.status, response.bodyAsText())
    }

    @Test
    @Order(2)
    fun `get-definition of a call resolves to the declaration`() = app {
        // rust-analyzer may answer null for a moment while it re-reads a file opened again.
        val definition = eventually { definitions().singleOrNull { it.filePath == declaration.file } }
        // singleOrNull waits for exactly one definition in the declaration file. Only its start is
        // compared, as a line-column pair: in util.ts this is 0:16, the a of add.
        assertEquals(declaration.line to declaration.column, definition.range.start.line to definition.range.start.column)
    }

    @Test
    @Order(3)
    fun `signature-help inside the call's arguments lists the signature`() = app {
        val signatures = eventually {
            // call.start + 5 falls between the arguments: in main.ts, column 21 is the comma of
            // add(1, 2).
            val response = job("signature-help", """{"filePath":"${call.file}","position":${At(call.file, call.line, call.start + 5).json}}""")
            // A failed or empty answer gives null, so the wait goes on.
            if (response.status != HttpStatusCode.OK) return@eventually null
            json.decodeFromString<LspEndpoints.SignatureHelp.Response>(response.bodyAsText()).signatureHelp.ifEmpty { null }
        }
        assertTrue(signatures.first().signature.contains("add("), signatures.toString())
        // add declares two parameters, a and b, in every project.
        assertEquals(2, signatures.first().parameters.size, signatures.toString())
    }

    @Test
    @Order(4)
    fun `code-actions for the call lists the server's actions`() = app {
        val actions = eventually {
            // The range is the whole call, add(1, 2).
            val response = job("code-actions", """{"filePath":"${call.file}","range":${call.json}}""")
            if (response.status != HttpStatusCode.OK) return@eventually null
            json.decodeFromString<LspEndpoints.CodeActions.Response>(response.bodyAsText()).actions.ifEmpty { null }
        }
        assertTrue(actions.any { it.title.contains("Extract", ignoreCase = true) }, actions.toString())
    }

    @Test
    @Order(5)
    fun `extract-variable changes the file`() = app {
        // The text before the edit is kept to prove the edit changed this file.
        val before = text(variable.file)
        val body = """{"filePath":"${variable.file}","range":${variable.json},"newName":"extracted"}"""
        // Any non-200 answer is retried until the deadline; the file is read only after a 200.
        eventually { job("extract-variable", body).status.takeIf { it == HttpStatusCode.OK } }
        val after = text(variable.file)
        assertNotEquals(before, after)
        // The expression moved whole and the rest of its line stayed.
        assertTrue(after.contains("x + 1") && Regex("\\* ?3;?$", RegexOption.MULTILINE).containsMatchIn(after), after)
    }

    @Test
    @Order(6)
    fun `extract-function changes the file`() = app {
        val before = text(function.file)
        val body = """{"filePath":"${function.file}","range":${function.json},"newName":"extracted"}"""
        // The function span covers the whole (x + 1) * 3 expression, or two statements in C++, and
        // x + 1 must survive in the moved code.
        eventually { job("extract-function", body).status.takeIf { it == HttpStatusCode.OK } }
        val after = text(function.file)
        assertNotEquals(before, after)
        assertTrue(after.contains("x + 1"), after)
    }

    @Test
    @Order(7)
    fun `rename-symbol renames add in every file the server edits`() = app {
        // The rename starts one column inside the declared name, for example util.ts column 17.
        val body = """{"filePath":"${declaration.file}","position":${At(declaration.file, declaration.line, declaration.column + 1).json},"newName":"plus"}"""
        val response = job("rename-symbol", body)
        assertEquals(HttpStatusCode.OK, response.status, response.bodyAsText())
        renamed.forEach { file ->
            val text = text(file)
            // \b keeps words such as address from counting, but any standalone add left in a
            // listed file fails the test.
            assertTrue(text.contains("plus") && !Regex("\\badd\\b").containsMatchIn(text), "$file:\n$text")
        }
    }

    @Test
    @Order(100)
    fun `shutdown answers 200`() = app {
        assertEquals(HttpStatusCode.OK, client.post("/lsp/$language/shutdown").status)
        started = false
    }
}

/**
 * Adds TypeScript-only checks, whose orders 8 to 10 and 99 fall after the shared jobs and before
 * shutdown at 100.
 */
class TypeScriptLspTest : LspJobsTest(
    TypeScriptLspApi,
    mapOf(
        "tsconfig.json" to """{"compilerOptions": {"strict": true}}""",
        "util.ts" to "export function add(a: number, b: number): number {\n  return a + b;\n}\n",
        "main.ts" to "import { add } from \"./util\";\n\nexport function run(): number {\n  const total = add(1, 2) * 3;\n  return total;\n}\n",
        "variable.ts" to "export function calc(x: number): number {\n  const total = (x + 1) * 3;\n  return total;\n}\n",
        "function.ts" to "export function calc(x: number): number {\n  const total = (x + 1) * 3;\n  return total;\n}\n",
    ),
    call = Span("main.ts", 3, 16, 25),
    declaration = At("util.ts", 0, 16),
    renamed = listOf("util.ts", "main.ts"),
    // The server's action for a variable is "Extract to constant".
    variable = Span("variable.ts", 1, 17, 22),
    function = Span("function.ts", 1, 16, 27),
) {
    @Test
    @Order(8)
    fun `a path outside the working dir is answered 400`() = app {
        val response = job("get-definition", """{"filePath":"../outside.txt","position":{"line":0,"column":0}}""")
        assertEquals(HttpStatusCode.BadRequest, response.status)
        assertEquals("Not allowed to access directories outside the working dir", response.message())
    }

    @Test
    @Order(9)
    fun `rename with no edits is answered 500`() = app {
        // Line 1 of main.ts is empty: the server has nothing to rename there.
        val response = job("rename-symbol", """{"filePath":"main.ts","position":{"line":1,"column":0},"newName":"plus"}""")
        // The server finds no edits there, and the endpoint reports that as 500 with this text.
        assertEquals(HttpStatusCode.InternalServerError, response.status)
        assertEquals("No file edits found", response.message())
    }

    @Test
    @Order(10)
    fun `extract-variable in a one-line function applies both edits of that line`() = app {
        // line.ts is new to the project and is written during the run, after the server has
        // started.
        val file = project.resolve("line.ts")
        file.writeText("export function calc(x: number): number { return (x + 1) * 3; }\n")
        // Columns 50 to 55 of the single line are x + 1 inside return (x + 1) * 3;.
        val body = """{"filePath":"line.ts","range":${Span("line.ts", 0, 50, 55).json},"newName":"extracted"}"""
        eventually { job("extract-variable", body).status.takeIf { it == HttpStatusCode.OK } }
        assertEquals("export function calc(x: number): number { const newLocal = x + 1;\nreturn (newLocal) * 3; }\n", file.readText())
    }

    @Test
    @Order(99)
    fun `a second init replaces the running server`() = app {
        assertEquals(HttpStatusCode.OK, client.post("/lsp/typescript/init").status)
        // runningServers waits for the replaced server to exit, so one process remains.
        assertEquals(1, runningServers("typescript-language-server"))
    }
}

class PythonLspTest : LspJobsTest(
    PythonLspApi,
    mapOf(
        "util.py" to "def add(a, b):\n    return a + b\n",
        "main.py" to "from util import add\n\n\ndef run():\n    total = add(1, 2) * 3\n    return total\n",
        "variable.py" to "def calc(x):\n    total = (x + 1) * 3\n    return total\n",
        "function.py" to "def calc(x):\n    total = (x + 1) * 3\n    return total\n",
    ),
    call = Span("main.py", 4, 12, 21),
    declaration = At("util.py", 0, 4),
    renamed = listOf("util.py", "main.py"),
    variable = Span("variable.py", 1, 13, 18),
    function = Span("function.py", 1, 12, 23),
)

class RustLspTest : LspJobsTest(
    RustLspApi,
    mapOf(
        "Cargo.toml" to "[package]\nname = \"demo\"\nversion = \"0.1.0\"\nedition = \"2021\"\n",
        "src/util.rs" to "pub fn add(a: i32, b: i32) -> i32 {\n    a + b\n}\n",
        "src/main.rs" to "mod function;\nmod util;\nmod variable;\n\nuse util::add;\n\nfn run() -> i32 {\n" +
            "    let total = add(1, 2) * 3;\n    total\n}\n\nfn main() {\n    run();\n}\n",
        "src/variable.rs" to "pub fn calc(x: i32) -> i32 {\n    let total = (x + 1) * 3;\n    total\n}\n",
        "src/function.rs" to "pub fn calc(x: i32) -> i32 {\n    let total = (x + 1) * 3;\n    total\n}\n",
    ),
    call = Span("src/main.rs", 7, 16, 25),
    declaration = At("src/util.rs", 0, 7),
    renamed = listOf("src/util.rs", "src/main.rs"),
    variable = Span("src/variable.rs", 1, 17, 22),
    function = Span("src/function.rs", 1, 16, 27),
)

/**
 * compile_commands.json has one entry per .cpp file, and ${'$'} yields a literal $DIR that the
 * constructor replaces with the project path. add is declared in util.h, so the rename edits the
 * header too. The function span, 3:4 to 4:16, covers show(x); and show(x + 1);.
 */
class CppLspTest : LspJobsTest(
    CppLspApi,
    mapOf(
        "compile_commands.json" to listOf("main", "util", "variable", "function").joinToString(",", "[", "]") {
            """{"directory": "${'$'}DIR", "file": "$it.cpp", "command": "c++ -std=c++17 -c $it.cpp"}"""
        },
        "util.h" to "int add(int a, int b);\n",
        "util.cpp" to "#include \"util.h\"\n\nint add(int a, int b) {\n    return a + b;\n}\n",
        "main.cpp" to "#include \"util.h\"\n\nint run() {\n    int total = add(1, 2) * 3;\n    return total;\n}\n",
        "variable.cpp" to "int calc(int x) {\n    int total = (x + 1) * 3;\n    return total;\n}\n",
        // The server extracts whole statements only, and not a single one.
        "function.cpp" to "void show(int value);\n\nvoid calc(int x) {\n    show(x);\n    show(x + 1);\n}\n",
    ),
    call = Span("main.cpp", 3, 16, 25),
    // The background index, built from compile_commands.json, leads the call to the definition.
    declaration = At("util.cpp", 2, 4),
    renamed = listOf("util.h", "util.cpp", "main.cpp"),
    variable = Span("variable.cpp", 1, 17, 22),
    function = Span("function.cpp", 3, 4, 16, endLine = 4),
)
