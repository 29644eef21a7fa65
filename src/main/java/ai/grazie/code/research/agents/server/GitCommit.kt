/*
 * Handles a commit request by committing staged changes with the given message and sending back
 * the provider's response.
 */
package ai.grazie.code.research.agents.server

import ai.grazie.cloud.routing.builder.Pipeline

import io.ktor.server.response.respond

/**
 * @see VcsApi.GitCommit
 */
internal suspend fun Pipeline<VcsApi.GitCommit.Request>.gitCommit(request: VcsApi.GitCommit.Request) {
    call.respond(VcsApi.gitProvider.commit(request.commitMessage))
}
