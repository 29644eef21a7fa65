/*
 * Supplies a new Kotlin PSI parser each time this lambda runs.
 */
package ai.grazie.code.research.agents.server

import fleet.org.jetbrains.kotlin.KotlinPsiParser

internal val KotlinParserProvider = { KotlinPsiParser() }
