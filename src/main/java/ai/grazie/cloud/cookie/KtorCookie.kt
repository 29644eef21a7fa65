/*
 * Describes one named cookie with a fixed path and lifetime. It reads the value from the request,
 * and sets or clears it on the response. When secure is null, CookieConfig.enabled decides.
 */
package ai.grazie.cloud.cookie

import ai.grazie.utils.mpp.time.Duration

import io.ktor.server.application.ApplicationCall
import io.ktor.util.date.GMTDate
import io.ktor.util.date.plus

data class KtorCookie(
    val name: String,
    val path: String,
    val secure: Boolean? = null,
    val httpOnly: Boolean = true,
    val maxAge: Duration
) {
    fun get(call: ApplicationCall): String? = call.request.cookies[name]

    /**
     * Returns the request's value and queues deletion only when the cookie was present; absent
     * cookies add no response header.
     */
    fun getAndExpire(call: ApplicationCall): String? = get(call).also {
        if (it != null) {
            expire(call)
        }
    }

    fun set(value: String, call: ApplicationCall) {
        // Sends both Max-Age and Expires from one duration; for example, one hour gives 3600
        // seconds and now plus 3,600,000 ms.
        call.response.cookies.append(
            name, value,
            maxAge = maxAge.seconds,
            expires = GMTDate() + maxAge.millis,
            path = path,
            secure = secure ?: CookieConfig.enabled,
            httpOnly = httpOnly
        )
    }

    fun expire(call: ApplicationCall) {
        // The empty value with zero age and expiry now makes the client drop it; reusing path and
        // flags targets the same cookie set earlier.
        call.response.cookies.append(
            name, "",
            maxAge = 0L,
            expires = GMTDate(),
            path = path,
            secure = secure ?: CookieConfig.enabled,
            httpOnly = httpOnly
        )
    }
}
