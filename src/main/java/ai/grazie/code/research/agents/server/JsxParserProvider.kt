/*
 * Supplies a new JSX PSI parser each time this lambda runs.
 */
package ai.grazie.code.research.agents.server

import fleet.com.intellij.javascript.JsxPsiParser

internal val JsxParserProvider = { JsxPsiParser() }
