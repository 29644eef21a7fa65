/*
 * Passes a signature-help request unchanged to the pipeline's signature-help function handler and
 * returns whatever it produces.
 */
package ai.grazie.code.research.agents.server.lsp

import ai.grazie.cloud.routing.builder.Pipeline

suspend fun LspApi.signatureHelpHandler(
    pipeline: Pipeline<LspEndpoints.SignatureHelp.Request>,
    request: LspEndpoints.SignatureHelp.Request
) = pipeline.signatureHelpFunctionHandler(request)
