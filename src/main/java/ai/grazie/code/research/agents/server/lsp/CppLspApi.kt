/*
 * Binds the shared LSP API to a clangd language client, using "cpp" both as the client's language
 * id and as the reported languageId.
 */
package ai.grazie.code.research.agents.server.lsp

import ai.grazie.utils.mpp.LoggerFactory
import ai.grazie.utils.mpp.MPPLogger
import ai.grazie.utils.mpp.create

object CppLspApi : LspApi {
    private const val LANGUAGE_ID = "cpp"
    override val client = LspClient(listOf("clangd"), LANGUAGE_ID)
    override val logger: MPPLogger = LoggerFactory.create(CppLspApi::class)
    override val languageId = LANGUAGE_ID
}
