package ai.grazie.code.research.agents.server

import ai.grazie.cloud.routing.builder.Pipeline

import io.ktor.server.response.respond

/**
 * @see VcsApi.GitLog
 */
internal suspend fun Pipeline<VcsApi.GitLog.Request>.gitLog(request: VcsApi.GitLog.Request) {
    // The limit goes to git unchecked; zero or negative values are left for git to handle.
    val limit = request.limit
    val response = VcsApi.gitProvider.log(limit)
    call.respond(response)
}
