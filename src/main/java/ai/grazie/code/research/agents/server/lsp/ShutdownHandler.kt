/*
 * Routes the shutdown endpoint to the pipeline's shutdown function handler, ignoring the Unit
 * argument.
 */
package ai.grazie.code.research.agents.server.lsp

import ai.grazie.cloud.routing.builder.Pipeline

suspend fun LspApi.shutdownHandler(pipeline: Pipeline<Unit>, unit: Unit) = pipeline.shutdownFunctionHandler()
