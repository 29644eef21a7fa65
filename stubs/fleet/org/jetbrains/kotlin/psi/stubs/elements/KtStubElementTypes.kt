// Stand-in for the code engine's Kotlin stub element types (fleet.org.jetbrains.kotlin.psi.stubs.elements),
// which no registry serves: the same instances as fleet.org.jetbrains.kotlin.KtNodeTypes.
package fleet.org.jetbrains.kotlin.psi.stubs.elements

typealias KtStubElementTypes = fleet.org.jetbrains.kotlin.KtNodeTypes
