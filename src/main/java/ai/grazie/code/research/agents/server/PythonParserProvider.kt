/*
 * Supplies a new Python PSI parser each time this lambda runs.
 */
package ai.grazie.code.research.agents.server

import fleet.com.jetbrains.python.PythonPsiParser

internal val PythonParserProvider = { PythonPsiParser() }
