package ai.grazie.code.research.agents.server.lsp

import ai.grazie.cloud.routing.builder.Pipeline

/**
 * Body-less request; all work is delegated to the shared init function handler.
 */
suspend fun LspApi.initHandler(handle: Pipeline<Unit>, unit: Unit) = handle.initFunctionHandler()
