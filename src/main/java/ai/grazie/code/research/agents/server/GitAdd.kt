/*
 * Handles an add request by staging the requested file names through the shared git provider and
 * responding with its result.
 */
package ai.grazie.code.research.agents.server

import ai.grazie.cloud.routing.builder.Pipeline

import io.ktor.server.response.respond

/**
 * @see VcsApi.GitAdd
 */
internal suspend fun Pipeline<VcsApi.GitAdd.Request>.gitAdd(request: VcsApi.GitAdd.Request) {
    call.respond(VcsApi.gitProvider.add(request.fileNames))
}
