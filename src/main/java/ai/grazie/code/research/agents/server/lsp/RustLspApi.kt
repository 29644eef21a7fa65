/*
 * Configures the shared LSP API for Rust by launching rust-analyzer with the "rust" id; it
 * overrides no handlers.
 */
package ai.grazie.code.research.agents.server.lsp

import ai.grazie.utils.mpp.LoggerFactory
import ai.grazie.utils.mpp.MPPLogger
import ai.grazie.utils.mpp.create

object RustLspApi: LspApi {

    private const val LANGUAGE_ID: String = "rust"

    override val client = LspClient(
        serverCommand = listOf("rust-analyzer"),
        LANGUAGE_ID
    )

    override val logger: MPPLogger = LoggerFactory.create(RustLspApi::class)

    override val languageId: String = LANGUAGE_ID
}
