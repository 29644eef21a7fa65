/*
 * Responds with FileSystemApi's current working directory as a string inside a GetWorkingDir
 * response.
 */
package ai.grazie.code.research.agents.server

import ai.grazie.cloud.routing.builder.Pipeline
import io.ktor.server.response.respond

internal suspend fun handleGetWorkingDir(pipeline: Pipeline<Unit>) {
    pipeline.call.respond(FileSystemApi.GetWorkingDir.Response(FileSystemApi.workingDir.toString()))
}
