// Stand-in for the model library's JSON-bodied exception (ai.grazie.model.cloud.exceptions), which
// no registry serves: an HTTP status answered with a structured JSON body.
package ai.grazie.model.cloud.exceptions

import kotlinx.serialization.Serializable

@Serializable
data class ExceptionBody(val message: String)

open class JsonBodyException(val status: Int, val body: ExceptionBody) : Exception(body.message)
