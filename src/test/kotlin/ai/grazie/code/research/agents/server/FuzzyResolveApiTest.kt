/*
 * Checks the fuzzy-resolve endpoints: building a symbol index over the working dir and asking
 * where the name at a position is defined. Files are written under the temporary directory, the
 * working dir is set, index is posted, and definitions are then asked for by file and 0-based
 * position; positionOf builds the position JSON from the text itself so expectations follow the
 * samples. Because the index may finish in the background, the cross-file test polls with
 * definitionsOnceIndexed, while the other tests ask once. FuzzyResolveApi.symbolIndex is shared
 * state that the last test clears directly.
 */
package ai.grazie.code.research.agents.server

import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import io.ktor.server.testing.ApplicationTestBuilder
import java.nio.file.Path
import kotlin.io.path.createParentDirectories
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.delay
import org.junit.jupiter.api.io.TempDir

class FuzzyResolveApiTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Creates any missing parent directories first, so a path such as "js/node_modules/x/lib.js"
     * can be written in one call.
     */
    private fun write(relative: String, text: String): Path =
        dir.resolve(relative).apply { createParentDirectories(); writeText(text) }

    /** The 0-based position of [name] in [text], at its first occurrence after [after]. */
    private fun positionOf(text: String, name: String, after: String = ""): String {
        // With the default empty [after], indexOf gives 0 and the search starts at the beginning
        // of the text.
        val offset = text.indexOf(name, text.indexOf(after))
        // For "ab\ncd" and name "cd": offset is 3, one newline precedes it, so line is 1.
        val line = text.substring(0, offset).count { it == '\n' }
        // lastIndexOf finds the newline at 2, so column is 3 - 3 = 0; at offset 0 it finds none
        // (-1) and the column is 0 too.
        val column = offset - (text.lastIndexOf('\n', offset - 1) + 1)
        return """{"line":$line,"column":$column}"""
    }

    private suspend fun ApplicationTestBuilder.index(projectRoot: String = "") =
        client.postJson("/fuzzy-resolve/index", """{"projectRoot": "$projectRoot"}""")

    private suspend fun ApplicationTestBuilder.definitions(filePath: String, position: String) =
        client.postJson("/fuzzy-resolve/get-definitions", """{"filePath": "$filePath", "position": $position}""")

    /** Asks until the index built in the background answers something, for a few seconds at most. */
    private suspend fun ApplicationTestBuilder.definitionsOnceIndexed(filePath: String, position: String): String {
        // Up to 100 attempts 100 ms apart; an empty definitions list is taken to mean the index is
        // not built yet.
        repeat(100) {
            val body = definitions(filePath, position).bodyAsText()
            if (body != """{"definitions":[]}""") return body
            delay(100)
        }
        // After the last attempt the reply is returned whatever it holds, so the caller's
        // assertEquals reports the failure.
        return definitions(filePath, position).bodyAsText()
    }

    /**
     * declaredAfter and calledAfter are text just before the wanted occurrence of name, e.g.
     * "print(" skips the Python import line so the position lands on the call.
     */
    private class Case(val lib: String, val libText: String, val main: String, val mainText: String, val name: String, val declaredAfter: String, val calledAfter: String)

    @Test
    fun `a call resolves to the function declared in another file, in each language`() = serviceTest {
        val cases = listOf(
            Case("kt/Lib.kt", "package demo\n\n/** Greets. */\nfun greetKt(name: String) = \"Hello, \$name\"\n",
                "kt/Main.kt", "package demo\n\nfun main() {\n    println(greetKt(\"you\"))\n}\n", "greetKt", "fun ", "println("),
            Case("java/Greeter.java", "class Greeter {\n    static String greetJava(String name) {\n        return \"Hello \" + name;\n    }\n}\n",
                "java/Main.java", "class Main {\n    public static void main(String[] args) {\n        System.out.println(Greeter.greetJava(\"you\"));\n    }\n}\n",
                "greetJava", "String ", "Greeter."),
            Case("py/lib.py", "import os\n\n\ndef greet_py(name):\n    return \"Hello \" + name\n",
                "py/main.py", "from lib import greet_py\n\nprint(greet_py(\"you\"))\n", "greet_py", "def ", "print("),
            Case("js/lib.js", "// helpers\n\nexport function greetJs(name) {\n  return \"Hello \" + name;\n}\n",
                "js/main.js", "import { greetJs } from \"./lib.js\";\n\nconsole.log(greetJs(\"you\"));\n", "greetJs", "function ", "log("),
            Case("ts/lib.ts", "// helpers\n\nexport function greetTs(name: string): string {\n  return \"Hello \" + name;\n}\n",
                "ts/main.ts", "import { greetTs } from \"./lib\";\n\nconsole.log(greetTs(\"you\"));\n", "greetTs", "function ", "log("),
            Case("go/lib.go", "package main\n\nimport \"fmt\"\n\nfunc GreetGo(name string) string {\n\treturn fmt.Sprint(\"Hello \", name)\n}\n",
                "go/main.go", "package main\n\nfunc main() {\n\tprintln(GreetGo(\"you\"))\n}\n", "GreetGo", "func ", "println("),
            Case("rs/lib.rs", "// helpers\n\npub fn greet_rs(name: &str) -> String {\n    format!(\"Hello {}\", name)\n}\n",
                "rs/main.rs", "mod lib;\n\nfn main() {\n    let text = lib::greet_rs(\"you\");\n}\n", "greet_rs", "fn ", "lib::"),
        )
        /**
         * write returns absolute paths, and these are the file paths the expected definitions must
         * carry.
         */
        val libs = cases.map { write(it.lib, it.libText) }
        cases.forEach { write(it.main, it.mainText) }
        // pathsToIgnore (build|node_modules|out|testData by default) keeps these out of the index.
        write("js/node_modules/x/lib.js", "export function greetJs() {}\n")
        write("kt/build/Lib.kt", "fun greetKt() {}\n")
        setWorkingDir(dir)

        /**
         * The index call must report success before any definitions are asked for.
         */
        assertEquals("""{"isSuccessful":true}""", index().bodyAsText())
        cases.zip(libs).forEach { (case, lib) ->
            val declared = positionOf(case.libText, case.name, case.declaredAfter)
            assertEquals(
                """{"definitions":[{"filePath":"$lib","position":$declared}]}""",
                definitionsOnceIndexed(case.main, positionOf(case.mainText, case.name, case.calledAfter)),
                case.name,
            )
        }
    }

    @Test
    fun `a local variable resolves in its own file, to the innermost declaration of its name`() = serviceTest {
        // Count.kt declares count twice, at top level and inside total, and Other.kt declares it a
        // third time; the use after "return " must resolve only to the one inside total.
        val text = "val count = 0\n\nfun total(items: List<Int>): Int {\n    val count = items.size\n    return count + 1\n}\n"
        val file = write("Count.kt", text)
        write("Other.kt", "val count = 2\n")
        setWorkingDir(dir)
        index()

        // The index reply is not checked here, and the definitions are asked for once, without
        // polling.
        val response = definitions("Count.kt", positionOf(text, "count", "return "))
        assertEquals(
            """{"definitions":[{"filePath":"$file","position":${positionOf(text, "count", "    val ")}}]}""",
            response.bodyAsText(),
        )
    }

    @Test
    fun `unreadable paths are answered 400`() = serviceTest {
        setWorkingDir(dir)
        // A projectRoot that does not exist is refused with 400 before any indexing.
        val index = index("missing")
        assertEquals(HttpStatusCode.BadRequest, index.status)
        assertEquals("\"File does not exist\"", index.bodyAsText())

        // An unknown file gets the same 400 from get-definitions.
        val definitions = definitions("missing.kt", """{"line":0,"column":0}""")
        assertEquals(HttpStatusCode.BadRequest, definitions.status)
        assertEquals("\"File does not exist\"", definitions.bodyAsText())
    }

    @Test
    fun `a request before any index is answered 503`() = serviceTest {
        write("A.kt", "fun a() = a()\n")
        setWorkingDir(dir)
        // Clearing the shared index makes get-definitions answer 503 with "Index is not ready",
        // even though the file exists.
        FuzzyResolveApi.symbolIndex = null

        val response = definitions("A.kt", """{"line":0,"column":4}""")
        assertEquals(HttpStatusCode.ServiceUnavailable, response.status)
        assertEquals("\"Index is not ready\"", response.bodyAsText())
    }
}
