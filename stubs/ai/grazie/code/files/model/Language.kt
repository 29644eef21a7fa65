// Stand-in for the code engine's language model (ai.grazie.code.files.model), which no registry
// serves: the languages the service tells apart, by file extension.
package ai.grazie.code.files.model

@Suppress("EnumEntryName")
enum class Language(val extensions: Set<String>) {
    kotlin(setOf("kt", "kts")),
    java(setOf("java")),
    python(setOf("py", "pyi")),
    javaScript(setOf("js", "jsx", "mjs", "cjs")),
    typeScript(setOf("ts", "tsx", "mts", "cts")),
    go(setOf("go")),
    rust(setOf("rs")),
    /** Any file whose extension none of the others claims. */
    unknown(emptySet());

    companion object {
        fun byExtension(extension: String): Language =
            entries.firstOrNull { extension.lowercase() in it.extensions } ?: unknown
    }
}

class LanguageSet(languages: Set<Language>) : Set<Language> by languages {
    companion object {
        fun of(vararg languages: Language): LanguageSet = LanguageSet(languages.toSet())
    }
}

/** Tells the language of a document. */
interface LanguageProvider<Path> {
    fun language(path: Path): Language
}

object FileMetadata {
    enum class FileType { File, Directory }
}
