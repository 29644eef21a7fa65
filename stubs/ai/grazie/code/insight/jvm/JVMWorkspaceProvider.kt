// Stand-in for the code engine's workspace description on the JVM (ai.grazie.code.insight.jvm),
// which no registry serves: the source roots of a project and the paths left out of it.
package ai.grazie.code.insight.jvm

import java.nio.file.Path

/**
 * A workspace made of [srcRoots]; a path under one of them is left out when [excludePathsPattern]
 * matches, in full, the name of one of its folders or the file's own name below that root.
 */
class JVMWorkspaceProvider(
    val srcRoots: Set<Path>,
    private val excludePathsPattern: Regex,
) {
    /** True when [path] lies under a source root and no part of it below the root is excluded. */
    fun isIncluded(path: Path): Boolean {
        val absolute = path.toAbsolutePath().normalize()
        val root = srcRoots.map { it.toAbsolutePath().normalize() }.firstOrNull { absolute.startsWith(it) }
            ?: return false
        return root.relativize(absolute).none { excludePathsPattern.matches(it.toString()) }
    }
}
