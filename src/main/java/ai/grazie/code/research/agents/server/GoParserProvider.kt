/*
 * Supplies a new Go PSI parser each time this lambda runs.
 */
package ai.grazie.code.research.agents.server

import fleet.com.goide.GoPsiParser

internal val GoParserProvider = { GoPsiParser() }
