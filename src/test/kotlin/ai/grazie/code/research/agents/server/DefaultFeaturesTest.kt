/*
 * Checks behaviour every route gets from the service setup: the health answer, the body size
 * limit, 400 for malformed JSON, access logging that skips health, and a forced-error header that
 * works only when the config enables the test API.
 */
package ai.grazie.code.research.agents.server

import ai.grazie.cloud.config.AppConfig
import ai.grazie.cloud.config.ConfigProviderFactory
import ch.qos.logback.classic.Logger
import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.core.read.ListAppender
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import java.nio.file.Path
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir
import org.slf4j.LoggerFactory
import tanvd.konfy.ConfigChain
import tanvd.konfy.GlobalKonfy
import tanvd.konfy.provider.PropertiesProvider

class DefaultFeaturesTest {
    @Test
    fun `health answers with the build`() = serviceTest {
        val response = client.get("/health")
        assertEquals(HttpStatusCode.OK, response.status)
        assertEquals("OK, build: DEV", response.bodyAsText())
    }

    @Test
    fun `bodies over 8 MB are refused`() = serviceTest {
        // 8 * 1024 * 1024 + 1 = 8,388,609 bytes, one byte past the limit.
        val big = ByteArray(8 * 1024 * 1024 + 1) { ' '.code.toByte() }
        val declared = client.post("/document/get-file-text") {
            contentType(ContentType.Application.Json)
            setBody(big)
        }
        assertEquals(HttpStatusCode.PayloadTooLarge, declared.status)
    }

    @Test
    fun `a malformed body is answered 400 and calls are logged except health`() = serviceTest {
        // A ListAppender on the "access-log" logger collects the logged events; it is detached in
        // finally, so a failed request still leaves the logger as it was.
        val appender = ListAppender<ILoggingEvent>().apply { start() }
        val accessLog = LoggerFactory.getLogger("access-log") as Logger
        accessLog.addAppender(appender)
        try {
            assertEquals(HttpStatusCode.BadRequest, client.postJson("/file-system/set-working-dir", "{").status)
            client.get("/health")
        } finally {
            accessLog.detachAppender(appender)
        }
        // Two calls were made, the malformed set-working-dir (400) and health; only the first is
        // expected in the log.
        assertEquals(1, appender.list.size)
    }

    @Test
    fun `the forced-error header is answered when the test API is enabled in the config`(@TempDir dir: Path) {
        val properties = dir.resolve("dev-config.properties").apply { writeText("test.api.enabled=true\n") }
        // GlobalKonfy is process-wide, so the properties file is put ahead of the environment only
        // for this block and reset in finally, leaving later tests with the default config.
        GlobalKonfy.init(ConfigChain(listOf(PropertiesProvider(properties.toFile()), AppConfig.env)))
        try {
            serviceTest {
                val forced = client.get("/health") { header("Grazie-Force-HTTP-Error", "418") }
                assertEquals(HttpStatusCode.fromValue(418), forced.status)
                assertTrue(forced.bodyAsText().contains("Forced error"))
                // Without the header the same endpoint still answers OK.
                assertEquals(HttpStatusCode.OK, client.get("/health").status)
            }
        } finally {
            GlobalKonfy.init(ConfigProviderFactory.build())
        }
        // Without the setting the header is ignored.
        serviceTest {
            // After the reset the header is sent again and must have no effect.
            assertEquals(HttpStatusCode.OK, client.get("/health") { header("Grazie-Force-HTTP-Error", "418") }.status)
        }
    }
}
