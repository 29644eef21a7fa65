// Stand-in for the code engine's JVM file access (ai.grazie.code.files.jvm), which no registry
// serves: documents, languages and the file system over java.nio paths.
package ai.grazie.code.files.jvm

import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.Documents
import ai.grazie.code.files.model.FileMetadata
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider
import java.io.IOException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import kotlin.io.path.extension
import kotlin.io.path.isRegularFile
import kotlin.io.path.readText
import kotlin.io.path.writeText

/** Documents are files read and written as UTF-8. */
object JVMDocumentProvider : DocumentProvider<Path> {
    override fun text(path: Path): CharSequence? = try {
        if (path.isRegularFile()) path.readText() else null
    } catch (e: IOException) {
        null
    }

    object Edit {
        /** Replaces the whole text of [path], or only [range] of it when given. */
        fun setText(path: Path, text: String, range: DocumentProvider.DocumentRange? = null) {
            if (range == null) {
                path.writeText(text)
                return
            }
            val old = path.readText()
            val start = Documents.toOffset(range.start, old)
            val end = Documents.toOffset(range.end, old).coerceAtLeast(start)
            path.writeText(old.substring(0, start) + text + old.substring(end))
        }
    }
}

/** Tells a file's language by its extension. */
object JVMLanguageProvider : LanguageProvider<Path> {
    override fun language(path: Path): Language = Language.byExtension(path.extension)
}

object JVMFileSystemProvider {
    object Select {
        /** The entries directly inside [directory], sorted by name. */
        fun list(directory: Path): List<Path> = Files.list(directory).use { entries -> entries.sorted().toList() }
    }

    object Read {
        /** Whether [path] is a file or a directory (a link to a directory counts as neither), or null. */
        fun fileType(path: Path): FileMetadata.FileType? = when {
            Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS) -> FileMetadata.FileType.Directory
            Files.isRegularFile(path) -> FileMetadata.FileType.File
            else -> null
        }

        /** The size of the file [path] in bytes. */
        fun size(path: Path): Long = Files.size(path)
    }

    object Write {
        /**
         * Creates [name] inside [parent]: a directory (with any missing parents, nothing done when it
         * exists) or an empty file (failing when it exists).
         */
        fun create(parent: Path, name: String, type: FileMetadata.FileType): Path {
            val target = parent.resolve(name)
            return when (type) {
                FileMetadata.FileType.Directory -> Files.createDirectories(target)
                FileMetadata.FileType.File -> {
                    target.parent?.let { Files.createDirectories(it) }
                    Files.createFile(target)
                }
            }
        }

        /** Deletes the file or empty directory [name] inside [parent]; fails when it does not exist. */
        fun delete(parent: Path, name: String) {
            Files.delete(parent.resolve(name))
        }
    }
}
