// Stand-in for the code engine's syntax-node text helper (ai.grazie.code.insight.psi), which no
// registry serves.
package ai.grazie.code.insight.psi

import fleet.com.jetbrains.lang.syntax.SyntaxNode

/** The node's source text, exactly as in the parsed file. */
fun SyntaxNode.getTextAsStr(): String = text
