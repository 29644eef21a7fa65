// Stand-in for the code engine's Java element types under their other package
// (fleet.com.intellij.psi.impl.source.tree), which no registry serves: the same instances as
// fleet.com.intellij.psi.java.impl.source.tree.JavaElementType.
package fleet.com.intellij.psi.impl.source.tree

typealias JavaElementType = fleet.com.intellij.psi.java.impl.source.tree.JavaElementType
