/*
 * Handles a log request by fetching at most the requested number of commits and responding with
 * the result.
 */
package ai.grazie.code.research.agents.server

import ai.grazie.cloud.routing.builder.Pipeline

import io.ktor.server.response.respond

/**
 * @see VcsApi.GitLog
 */
internal suspend fun Pipeline<VcsApi.GitLog.Request>.gitLog(request: VcsApi.GitLog.Request) {
    call.respond(VcsApi.gitProvider.log(request.limit))
}
