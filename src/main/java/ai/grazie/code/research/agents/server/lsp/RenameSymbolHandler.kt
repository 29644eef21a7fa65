/*
 * Passes a rename-symbol request unchanged to the pipeline's rename function handler and returns
 * its result.
 */
package ai.grazie.code.research.agents.server.lsp

import ai.grazie.cloud.routing.builder.Pipeline

suspend fun LspApi.renameSymbolHandler(
    pipeline: Pipeline<LspEndpoints.RenameSymbol.Request>,
    request: LspEndpoints.RenameSymbol.Request
) = pipeline.renameSymbolFunctionHandler(request)
