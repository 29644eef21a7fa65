/*
 * Routes the init endpoint to the pipeline's init function handler, ignoring the Unit argument.
 */
package ai.grazie.code.research.agents.server.lsp

import ai.grazie.cloud.routing.builder.Pipeline

suspend fun LspApi.initHandler(pipeline: Pipeline<Unit>, unit: Unit) = pipeline.initFunctionHandler()
