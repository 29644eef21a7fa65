/*
 * Removes the requested files through the shared git provider and responds with the provider's
 * result.
 */
package ai.grazie.code.research.agents.server

import ai.grazie.cloud.routing.builder.Pipeline

import io.ktor.server.response.respond

/**
 * @see VcsApi.GitRm
 */
internal suspend fun Pipeline<VcsApi.GitRm.Request>.gitRm(request: VcsApi.GitRm.Request) {
    call.respond(VcsApi.gitProvider.rm(request.fileNames))
}
