/*
 * Supplies a new TxPsiParser each time this lambda runs.
 */
package ai.grazie.code.research.agents.server

import fleet.com.intellij.javascript.TxPsiParser

internal val TxParserProvider = { TxPsiParser() }
