/*
 * Boots a Netty-based Ktor server and builds its application module. It checks that an engine
 * version is specified for the service metadata, applies shared configuration and default
 * features, then registers workspace APIs (files, documents, VCS, AST, fuzzy resolve, text search)
 * and language-server APIs for five languages.
 */
package ai.grazie.code.research.agents.server

import ai.grazie.cloud.DefaultFeatures
import ai.grazie.cloud.config.AppConfig
import ai.grazie.code.assertCodeEngineVersionIsSpecified
import ai.grazie.code.research.agents.server.lsp.CppLspApi
import ai.grazie.code.research.agents.server.lsp.JavaLspApi
import ai.grazie.code.research.agents.server.lsp.PythonLspApi
import ai.grazie.code.research.agents.server.lsp.RustLspApi
import ai.grazie.code.research.agents.server.lsp.TypeScriptLspApi

import io.ktor.server.application.Application
import io.ktor.server.netty.EngineMain

/**
 * EngineMain reads the server settings, including which modules to load, from the application
 * configuration.
 */
public fun main(args: Array<String>): Unit = EngineMain.main(args)

@Suppress("unused")
public fun Application.service() {
    assertCodeEngineVersionIsSpecified(AgentServiceMetadata::class.java)

    AppConfig.setup(this)
    DefaultFeatures.setup(this)

    FileSystemApi.setup(this)
    DocumentApi.setup(this)
    VcsApi.setup(this)
    AstApi.setup(this)
    FuzzyResolveApi.setup(this)
    TextSearchApi.setup(this)

    TypeScriptLspApi.setup(this)
    PythonLspApi.setup(this)
    RustLspApi.setup(this)
    JavaLspApi.setup(this)
    CppLspApi.setup(this)
}
