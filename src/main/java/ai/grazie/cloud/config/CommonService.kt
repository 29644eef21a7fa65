/*
 * Names the shared backend services, each carrying the configId required by Service; ids are short
 * dotted strings, so LLM maps to "llm.agg" rather than its enum name.
 */
package ai.grazie.cloud.config

enum class CommonService(override val configId: String) : Service {
    Auth("auth"),
    LLM("llm.agg"),
    UserStorage("user.strg"),
    TrfNlcEn("trf.nlc.en"),
    TrfNlcAll("trf.nlc.all"),
    TrfSynEn("trf.syn.en"),
    Quota("quota"),
    Feedback("feedback"),
    Tasks("tasks"),
    Gec("gec.agg"),
    Spell("spell"),
    Rule("rule"),
    MlecEn("mlec.en"),
    MlecDe("mlec.de"),
    MlecUk("mlec.uk"),
    QualityAssurance("qa.en"),
    Indexing("indexing")
}
