/*
 * Fixed set of services, each carrying the configId that picks its cloud.server settings block.
 */
package ai.grazie.cloud.config

public enum class MetaService(override val configId: String) : Service {
    DefAll("def.all"),
    EmbAll("emb.all"),
    NerAll("ner"),
    PubMed("pubmed.en"),
    FormalityToneEn("formality.tone.en"),
    TreeAll("tree.all"),
    TreeEn("tree.en"),
    TreeExp("tree.exp");
}
