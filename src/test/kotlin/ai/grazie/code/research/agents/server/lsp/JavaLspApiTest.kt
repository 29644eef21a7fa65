package ai.grazie.code.research.agents.server.lsp

import ai.grazie.code.research.agents.server.postJson
import ai.grazie.code.research.agents.server.serviceTest
import ai.grazie.code.research.agents.server.setWorkingDir
import io.ktor.client.request.post
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import io.ktor.server.testing.ApplicationTestBuilder
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.deleteExisting
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

/**
 * The /lsp/java/ jobs against the language server JavaLspApi starts: the launcher jar under
 * ~/jdtls/plugins (the stand-in of stubs/jdtls, installed as the README says).
 */
class JavaLspApiTest {
    @TempDir
    lateinit var dir: Path

    private val calc = """
        public class Calc {
            private int total;

            public int add(int a, int b) {
                int sum = a + b;
                total = total + sum;
                return sum;
            }

            public static void main(String[] args) {
                Calc calc = new Calc();
                int x = calc.add(2, 3);
                if (x > 0) {
                    int y = x * 2;
                    System.out.println(y);
                }
                Util.greet("hi");
            }
        }
    """.trimIndent() + "\n"

    private val util = """
        public class Util {
            public static void greet(String name) {
                System.out.println("Hello " + name);
            }
        }
    """.trimIndent() + "\n"

    private val selection = """{"start": {"line": 4, "column": 18}, "end": {"line": 4, "column": 23}}"""

    /** Writes the two files, sets the working dir, inits the server and shuts it down after [block]. */
    private fun javaServerTest(shutdown: Boolean = true, block: suspend ApplicationTestBuilder.() -> Unit) = serviceTest {
        // The launcher jar is checked first, so a machine without the server fails with a pointer
        // to the README instead of a failed init.
        assertTrue(
            Path.of(System.getProperty("user.home"), "jdtls/plugins/org.eclipse.equinox.launcher_1.6.900.v20240613-2009.jar").exists(),
            "the jdtls stand-in is not installed: see README"
        )
        dir.resolve("Calc.java").writeText(calc)
        dir.resolve("Util.java").writeText(util)
        setWorkingDir(dir)
        assertEquals(HttpStatusCode.OK, client.post("/lsp/java/init").status)
        // The finally posts shutdown even when block fails, so no jdtls outlives its test.
        try {
            block()
        } finally {
            // shutdown = false leaves the stopping to a test that checks shutdown itself.
            if (shutdown) client.post("/lsp/java/shutdown")
        }
    }

    @Test
    fun `init starts the server, and answers 400 when the working dir is gone`() {
        javaServerTest {
            // A second init shuts down the server the first one started.
            assertEquals(HttpStatusCode.OK, client.post("/lsp/java/init").status)
            // runningServers waits for the replaced process to exit, so exactly one jdtls child
            // should remain.
            assertEquals(1, runningServers("jdtls"))
        }
        serviceTest {
            // The dir exists when it is set and is deleted before init, so the 400 comes from init
            // checking the working dir as it finds it then.
            val gone = dir.resolve("gone").createDirectories()
            setWorkingDir(gone)
            gone.deleteExisting()
            val response = client.post("/lsp/java/init")
            assertEquals(HttpStatusCode.BadRequest, response.status)
            // The message arrives as a JSON string, quotes included.
            assertEquals("\"File does not exist\"", response.bodyAsText())
        }
    }

    @Test
    fun `get-definition finds a declaration in another file of the working dir`() = javaServerTest {
        val response = client.postJson(
            "/lsp/java/get-definition",
            """{"filePath": "Calc.java", "position": {"line": 16, "column": 14}}"""
        )
        assertEquals(
            """{"definitions":[{"filePath":"Util.java","range":{"start":{"line":1,"column":23},"end":{"line":1,"column":28}}}]}""",
            response.bodyAsText()
        )
    }

    @Test
    fun `signature-help lists the file's methods completing the name at the position`() = javaServerTest {
        // Column 23 is the last d of add in calc.add(2, 3). The answer gives add with its return
        // type int as detail and an empty parameter list.
        val response = client.postJson(
            "/lsp/java/signature-help",
            """{"filePath": "Calc.java", "position": {"line": 11, "column": 23}}"""
        )
        assertEquals(
            """{"signatureHelp":[{"signature":"add(int a, int b)","documentation":"None","parameters":[],"detail":"int"}]}""",
            response.bodyAsText()
        )
    }

    @Test
    fun `rename-symbol rewrites the method and its call`() = javaServerTest {
        val response = client.postJson(
            "/lsp/java/rename-symbol",
            """{"filePath": "Calc.java", "position": {"line": 11, "column": 22}, "newName": "plus"}"""
        )
        assertEquals(HttpStatusCode.OK, response.status)
        assertEquals(calc.replace("add(", "plus("), dir.resolve("Calc.java").readText())
    }

    @Test
    fun `code-actions offers both extractions for an expression`() = javaServerTest {
        val response = client.postJson("/lsp/java/code-actions", """{"filePath": "Calc.java", "range": $selection}""")
        // Both extractions come back in this order, each with java.apply.workspaceEdit as its
        // command.
        assertEquals(
            """{"actions":[""" +
                """{"title":"Extract to local variable","kind":"refactor.extract.variable","command":"java.apply.workspaceEdit"},""" +
                """{"title":"Extract to method","kind":"refactor.extract.function","command":"java.apply.workspaceEdit"}]}""",
            response.bodyAsText()
        )
    }

    @Test
    fun `extract-variable declares the expression before its statement`() = javaServerTest {
        val response = client.postJson(
            "/lsp/java/extract-variable",
            """{"filePath": "Calc.java", "range": $selection, "newName": "s"}"""
        )
        assertEquals(HttpStatusCode.OK, response.status)
        assertEquals(
            calc.replace("        int sum = a + b;\n", "        int extracted = a + b;\n        int sum = extracted;\n"),
            dir.resolve("Calc.java").readText()
        )
    }

    @Test
    fun `extract-function moves the statements into a method indented by range formatting`() = javaServerTest {
        val range = """{"start": {"line": 13, "column": 0}, "end": {"line": 15, "column": 0}}"""
        val response = client.postJson(
            "/lsp/java/extract-function",
            """{"filePath": "Calc.java", "range": $range, "newName": "twice"}"""
        )
        assertEquals(HttpStatusCode.OK, response.status)
        // The two lines become the call extracted(x). The new private static method follows main
        // at a four-space indent, with its body at eight.
        val expected = calc
            .replace("            int y = x * 2;\n            System.out.println(y);\n", "            extracted(x);\n")
            .replace(
                "        Util.greet(\"hi\");\n    }\n",
                "        Util.greet(\"hi\");\n    }\n\n" +
                    "    private static void extracted(int x) {\n        int y = x * 2;\n        System.out.println(y);\n    }\n"
            )
        assertEquals(expected, dir.resolve("Calc.java").readText())
    }

    @Test
    fun `shutdown answers OK and removes the workspace directories of the server`() = javaServerTest(shutdown = false) {
        // The two workspace dirs are made by hand, so their removal is checked whether or not the
        // server wrote them.
        dir.resolve(".metadata").createDirectories().resolve(".log").writeText("log")
        dir.resolve("jdt.ls-java-project/bin").createDirectories()

        assertEquals(HttpStatusCode.OK, client.post("/lsp/java/shutdown").status)
        assertFalse(dir.resolve(".metadata").exists())
        assertFalse(dir.resolve("jdt.ls-java-project").exists())
        // Only the server's dirs are removed; the source files stay.
        assertTrue(dir.resolve("Calc.java").exists())
    }
}
