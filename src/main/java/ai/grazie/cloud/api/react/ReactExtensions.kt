/*
 * Sets up static content serving: a file whose URL path contains cachingPath gets a public max-age
 * Cache-Control header, other files get none, and each response carries version as its ETag.
 */
package ai.grazie.cloud.api.react

import io.ktor.http.CacheControl
import io.ktor.http.HttpHeaders
import io.ktor.server.http.content.StaticContentConfig
import java.net.URL

fun StaticContentConfig<URL>.configureCache(maxAgeSeconds: Int, version: Int, cachingPath: String = "/static/media") {
    cacheControl { url ->
        if (url.path.contains(cachingPath)) {
            listOf(CacheControl.MaxAge(maxAgeSeconds, visibility = CacheControl.Visibility.Public))
        } else {
            emptyList()
        }
    }
    modify { _, call ->
        call.response.headers.append(HttpHeaders.ETag, version.toString())
    }
}
