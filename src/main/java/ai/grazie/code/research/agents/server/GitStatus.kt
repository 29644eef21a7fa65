/*
 * Responds with the working tree's git status; the request carries no body.
 */
package ai.grazie.code.research.agents.server

import ai.grazie.cloud.routing.builder.Pipeline

import io.ktor.server.response.respond

internal suspend fun Pipeline<Unit>.gitStatus() {
    call.respond(VcsApi.gitProvider.status())
}
