/*
 * Checks the service's /ast endpoints against one small source file per language. Each dynamic
 * test writes a sample's file into the temporary directory, points the service's working dir at
 * it, posts a JSON request naming that file and compares the reply with the sample's expected
 * names or source. Sample carries the text and the expected answers, and cases turns a list of
 * language keys into one DynamicTest per key, each in a fresh serviceTest, so a language left out
 * of a factory's list is not checked by it. A last plain test covers a path that escapes the
 * working dir and a file of an unknown kind.
 */
package ai.grazie.code.research.agents.server

import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import io.ktor.server.testing.ApplicationTestBuilder
import org.junit.jupiter.api.DynamicTest
import org.junit.jupiter.api.TestFactory
import org.junit.jupiter.api.io.TempDir

/**
 * All dynamic tests of one factory run on the same instance, so their files share this directory;
 * each sample's file name is different, so none overwrites another.
 */
class AstApiTest {
    @TempDir
    lateinit var dir: Path

    /** A source file per language, its expected answers, and a function and a class to ask for. */
    private class Sample(
        val file: String,
        val text: String,
        val functions: List<String>,
        val classes: List<String>,
        val function: String,
        val functionCode: String,
        val className: String,
        val classCode: String,
        val usedByFunction: List<String> = emptyList(),
    )

    /**
     * Keyed by the language names passed to cases; every expected list is compared in order. For
     * Kotlin, functions are greet, norm, format, inner (source order, the local inner after its
     * enclosing format), and object Registry is not among the classes. For Python, the class Other
     * nested in format_name is not listed a second time. The Python classCode has no trailing
     * newline because trimMargin drops the last, blank line. For TypeScript, named (a function
     * expression's own name) is listed but the const inner is not, and classCode starts at
     * "class", without "export".
     */
    private val samples = mapOf(
        "java" to Sample(
            file = "Greeter.java",
            text = """
                |public class Greeter {
                |    public String greet(String who) {
                |        String s = format(who);
                |        helper.run();
                |        format(s);
                |        return s.trim();
                |    }
                |
                |    static class Inner {
                |        void ping() {}
                |    }
                |}
                |
                |class Util {
                |    static String format(String w) { return "Hi " + w; }
                |}
                |""".trimMargin(),
            functions = listOf("greet", "ping", "format"),
            classes = listOf("Greeter", "Inner", "Util"),
            function = "format",
            functionCode = """static String format(String w) { return "Hi " + w; }""",
            className = "Inner",
            classCode = "static class Inner {\n        void ping() {}\n    }",
            usedByFunction = listOf("format", "run", "trim"),
        ),
        "kt" to Sample(
            file = "greeter.kt",
            text = """
                |class Greeter(val name: String) {
                |    fun greet(who: String): String {
                |        val s = format(who)
                |        helper.run()
                |        format(s)
                |        return s.trim()
                |    }
                |}
                |
                |object Registry
                |
                |data class Point(val x: Int) {
                |    fun norm() = x
                |}
                |
                |fun format(w: String): String {
                |    fun inner() = "Hi ${'$'}w"
                |    return inner()
                |}
                |""".trimMargin(),
            functions = listOf("greet", "norm", "format", "inner"),
            classes = listOf("Greeter", "Point"),
            function = "inner",
            functionCode = "fun inner() = \"Hi \$w\"",
            className = "Point",
            classCode = "data class Point(val x: Int) {\n    fun norm() = x\n}",
            usedByFunction = listOf("format", "run", "trim"),
        ),
        "py" to Sample(
            file = "greeter.py",
            text = """
                |class Greeter:
                |    def greet(self, who):
                |        s = format_name(who)
                |        self.helper.run()
                |        format_name(s)
                |        return s.strip()
                |
                |class Other(Greeter):
                |    pass
                |
                |def format_name(w):
                |    class Other:
                |        pass
                |    def inner():
                |        return "Hi " + w
                |    return inner()
                |""".trimMargin(),
            functions = listOf("greet", "format_name", "inner"),
            classes = listOf("Greeter", "Other"),
            function = "inner",
            functionCode = "def inner():\n        return \"Hi \" + w",
            className = "Greeter",
            classCode = """
                |class Greeter:
                |    def greet(self, who):
                |        s = format_name(who)
                |        self.helper.run()
                |        format_name(s)
                |        return s.strip()
                """.trimMargin(),
            usedByFunction = listOf("format_name", "run", "strip"),
        ),
        "js" to Sample(
            file = "greeter.js",
            text = """
                |class Greeter {
                |  greet(who) {
                |    return format(who);
                |  }
                |}
                |class Other extends Greeter {}
                |function format(w) {
                |  function inner() { return w; }
                |  return <b>Hi {inner()}</b>;
                |}
                |""".trimMargin(),
            functions = listOf("greet", "format", "inner"),
            classes = listOf("Greeter", "Other"),
            function = "format",
            functionCode = "function format(w) {\n  function inner() { return w; }\n  return <b>Hi {inner()}</b>;\n}",
            className = "Other",
            classCode = "class Other extends Greeter {}",
        ),
        "tsx" to Sample(
            file = "App.tsx",
            text = """
                |export function App(props: { name: string }) {
                |  const label = format(props.name);
                |  return <div className="app"><Title text={label} /></div>;
                |}
                |function Title({ text }: { text: string }) { return <h1>{text}</h1>; }
                |function format(s: string): string { return s.trim(); }
                |class Store { get() { return 1; } }
                |""".trimMargin(),
            functions = listOf("App", "Title", "format", "get"),
            classes = listOf("Store"),
            function = "Title",
            functionCode = "function Title({ text }: { text: string }) { return <h1>{text}</h1>; }",
            className = "Store",
            classCode = "class Store { get() { return 1; } }",
        ),
        "ts" to Sample(
            file = "greeter.ts",
            text = """
                |export class Greeter {
                |  greet(who: string): string { return format(who); }
                |}
                |abstract class Base {}
                |export function format(w: string): string {
                |  const inner = function named(): string { return "Hi " + w; };
                |  return inner();
                |}
                |""".trimMargin(),
            functions = listOf("greet", "format", "named"),
            classes = listOf("Greeter", "Base"),
            function = "greet",
            functionCode = "greet(who: string): string { return format(who); }",
            className = "Greeter",
            classCode = "class Greeter {\n  greet(who: string): string { return format(who); }\n}",
        ),
    )

    /** One case per language: the language's file is written to the working dir, then [check] asks about it. */
    private fun cases(vararg languages: String, check: suspend ApplicationTestBuilder.(Sample) -> Unit): List<DynamicTest> =
        languages.map { language ->
            DynamicTest.dynamicTest(language) {
                // Each language gets its own service instance; the file is written before the
                // working dir is set, and the dir must be set first because every request names
                // the file relative to it.
                serviceTest {
                    val sample = samples.getValue(language).also { dir.resolve(it.file).writeText(it.text) }
                    setWorkingDir(dir)
                    check(sample)
                }
            }
        }

    /**
     * Reads [field] of the JSON object in [body] as a list of strings; getValue throws if the
     * field is absent, which fails the test.
     */
    private fun strings(body: String, field: String): List<String> =
        jsonOf(body).getValue(field).jsonArray.map { it.jsonPrimitive.content }

    /**
     * tsx is not in this list, so its functions are never compared here.
     */
    @TestFactory
    fun `functions names lists every function, nested ones included, in order`() = cases("java", "kt", "py", "js", "ts") { sample ->
        val response = client.postJson("/ast/get-file-functions-names", """{"filePath": "${sample.file}"}""")
        assertEquals(sample.functions, strings(response.bodyAsText(), "functionsNames"))
    }

    /**
     * A name that matches nothing is expected to give an empty string, not an error status, so the
     * whole body is compared exactly.
     */
    @TestFactory
    fun `function code is the function's exact source, empty for an unknown name`() = cases("java", "kt", "py", "js", "ts", "tsx") { sample ->
        val found = client.postJson("/ast/get-file-function-code", """{"filePath": "${sample.file}", "functionName": "${sample.function}"}""")
        assertEquals(sample.functionCode, jsonOf(found.bodyAsText()).getValue("functionCode").jsonPrimitive.content)
        val unknown = client.postJson("/ast/get-file-function-code", """{"filePath": "${sample.file}", "functionName": "nowhere"}""")
        assertEquals("""{"functionCode":""}""", unknown.bodyAsText())
    }

    /**
     * For Java this expects Greeter, Inner and Util, a nested class listed in source order with
     * the top-level ones.
     */
    @TestFactory
    fun `classes names lists every class once`() = cases("java", "kt", "py", "js", "ts") { sample ->
        val response = client.postJson("/ast/get-file-classes-names", """{"filePath": "${sample.file}"}""")
        assertEquals(sample.classes, strings(response.bodyAsText(), "classesNames"))
    }

    /**
     * The expected code is the class's text alone, so the Java Inner keeps its inner indentation
     * but not the leading spaces of its first line.
     */
    @TestFactory
    fun `class code is the class's exact source`() = cases("java", "kt", "py", "js", "ts") { sample ->
        val response = client.postJson("/ast/get-file-class-code", """{"filePath": "${sample.file}", "className": "${sample.className}"}""")
        assertEquals(sample.classCode, jsonOf(response.bodyAsText()).getValue("classCode").jsonPrimitive.content)
    }

    /**
     * greet calls format (format_name in Python) twice, yet the name is expected once, and
     * helper.run() is expected as plain run; only java, kt and py samples carry expected callees.
     */
    @TestFactory
    fun `functions used by a function are its distinct callees, a qualified call by its name`() = cases("java", "kt", "py") { sample ->
        val response = client.postJson("/ast/get-functions-used-by-function", """{"filePath": "${sample.file}", "functionName": "greet"}""")
        assertEquals(sample.usedByFunction, strings(response.bodyAsText(), "functionsNames"))
    }

    /**
     * The refusal comes back as 400 with a JSON string body, hence the quotes inside the expected
     * text. notes.txt holds Python-like text, but with a .txt name it is expected to yield no
     * functions.
     */
    @Test
    fun `a path outside the working dir is refused, a file of another language has no functions`() = serviceTest {
        val work = dir.resolve("work").createDirectories()
        dir.resolve("Outside.java").writeText("class Outside { void f() {} }")
        work.resolve("notes.txt").writeText("def f():\n    pass\n")
        setWorkingDir(work)

        val outside = client.postJson("/ast/get-file-functions-names", """{"filePath": "../Outside.java"}""")
        assertEquals(HttpStatusCode.BadRequest, outside.status)
        assertEquals("\"Not allowed to access directories outside the working dir\"", outside.bodyAsText())

        val other = client.postJson("/ast/get-file-functions-names", """{"filePath": "notes.txt"}""")
        assertEquals("""{"functionsNames":[]}""", other.bodyAsText())
    }
}
