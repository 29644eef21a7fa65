/*
 * Shared helpers for the server tests: serviceTest runs a block against the service in Ktor's test
 * host, postJson sends a raw JSON string, setWorkingDir points the service at a directory, and
 * jsonOf parses a reply into an object.
 */
package ai.grazie.code.research.agents.server

import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.server.config.MapApplicationConfig
import io.ktor.server.testing.ApplicationTestBuilder
import io.ktor.server.testing.testApplication
import java.nio.file.Path
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/** Runs [block] against the service as [service] sets it up (the modules of application.conf are not loaded twice). */
internal fun serviceTest(block: suspend ApplicationTestBuilder.() -> Unit) = testApplication {
    // An empty config keeps the host from loading the modules named in application.conf, so
    // service() is the only setup applied.
    environment { config = MapApplicationConfig() }
    application { service() }
    block()
}

internal suspend fun HttpClient.postJson(path: String, body: String): HttpResponse = post(path) {
    contentType(ContentType.Application.Json)
    setBody(body)
}

/**
 * The path is put into the JSON as it stands, so the request body is built from its plain toString
 * form.
 */
internal suspend fun ApplicationTestBuilder.setWorkingDir(dir: Path): HttpResponse =
    client.postJson("/file-system/set-working-dir", """{"workingDir": "$dir"}""")

internal fun jsonOf(text: String): JsonObject = Json.parseToJsonElement(text).jsonObject
