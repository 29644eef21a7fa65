/*
 * Keeps the old HTTPStatusException name compiling as an alias of the model-module exception.
 */
package ai.grazie.cloud

@Deprecated(message = "Use exception classes from :model:service-model module, ktor import was a mistake")
typealias HTTPStatusException = ai.grazie.model.cloud.exceptions.HTTPStatusException
