// Stand-in for the code engine's startup check (ai.grazie.code), which no registry serves: the
// service's build must carry the code engine version it was built with, in the resource
// code-engine.version on its class path.
package ai.grazie.code

/** Fails when the class path of [serviceClass] holds no non-blank code-engine.version resource. */
fun assertCodeEngineVersionIsSpecified(serviceClass: Class<*>) {
    val version = serviceClass.getResourceAsStream("/code-engine.version")?.use { it.readBytes().decodeToString().trim() }
    check(!version.isNullOrEmpty()) { "Code engine version is not specified for ${serviceClass.name}" }
}
