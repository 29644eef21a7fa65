/*
 * Supplies a new Java PSI parser each time this lambda runs.
 */
package ai.grazie.code.research.agents.server

import ai.grazie.code.features.java.JavaPsiParser

internal val JavaParserProvider = { JavaPsiParser() }
