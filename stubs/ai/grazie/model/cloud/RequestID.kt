// Stand-in for the model library's request id (ai.grazie.model.cloud), which no registry serves:
// a random UUID string.
package ai.grazie.model.cloud

import java.util.UUID

data class RequestID(val value: String) {
    override fun toString(): String = value

    companion object {
        fun random(): RequestID = RequestID(UUID.randomUUID().toString())
    }
}
