/*
 * Registers a Ktor handler for each VcsApi git endpoint. Status, log, add, rm and commit go to
 * same-named helpers; reset, branch and checkout respond directly with VcsApi.gitProvider's
 * result.
 */
package ai.grazie.code.research.agents.server

import ai.grazie.cloud.routing.types.endpoint

import io.ktor.server.response.respond
import io.ktor.server.routing.Routing

/**
 * Nothing is registered until this function object is invoked with a Routing.
 */
internal object VcsApiRoutes : (Routing) -> Unit {
    override fun invoke(routing: Routing) {
        routing.endpoint(VcsApi.GitStatus).handle {
            gitStatus()
        }

        routing.endpoint(VcsApi.GitLog).handle { request ->
            gitLog(request)
        }

        routing.endpoint(VcsApi.GitAdd).handle { request ->
            gitAdd(request)
        }

        routing.endpoint(VcsApi.GitRm).handle { request ->
            gitRm(request)
        }

        routing.endpoint(VcsApi.GitCommit).handle { request ->
            gitCommit(request)
        }

        // Only request.commitsCount reaches the provider here; branch and checkout likewise pass
        // only branchName.
        routing.endpoint(VcsApi.GitReset).handle { request ->
            call.respond(VcsApi.gitProvider.reset(request.commitsCount))
        }

        routing.endpoint(VcsApi.GitBranch).handle { request ->
            call.respond(VcsApi.gitProvider.branch(request.branchName))
        }

        routing.endpoint(VcsApi.GitCheckout).handle { request ->
            call.respond(VcsApi.gitProvider.checkout(request.branchName))
        }
    }
}
