/*
 * Supplies a new Rust PSI parser each time this lambda runs.
 */
package ai.grazie.code.research.agents.server

import org.rust.lang.RustPsiParser

internal val RustParserProvider = { RustPsiParser() }
