/*
 * Uses reflection to find Kotlin @Deprecated markers on an API class and on the types of its
 * nested classes' constructor parameters, then attaches them to a Ktor route. collectAnnotations
 * must run on a route before Route.deprecationInfo can return anything but an empty collection.
 */
package ai.grazie.cloud.annotations

import ai.grazie.model.cloud.API
import ai.grazie.model.cloud.annotations.AnnotationInfoCollection
import ai.grazie.model.cloud.annotations.DeprecatedAPI
import ai.grazie.model.cloud.annotations.DeprecatedParam
import io.ktor.server.routing.Route
import io.ktor.util.AttributeKey
import kotlin.DeprecationLevel
import kotlin.reflect.KClass
import kotlin.reflect.full.findAnnotations

val deprecationInfo: AttributeKey<AnnotationInfoCollection> =
    AttributeKey<AnnotationInfoCollection>("deprecationInfo")

fun collectAnnotations(api: API, route: Route) {
    // Typed as Any so the deprecated parameters can be appended to the same list, after the
    // class-level entries.
    val deprecationInfo: MutableList<Any> = findDeprecatedApi(api).toMutableList<Any>()
    deprecationInfo.addAll(findDeprecatedParams(api))
    if (deprecationInfo.isNotEmpty()) {
        val collection = AnnotationInfoCollection().apply {
            addAll("Grazie-Deprecated-Info", deprecationInfo)
        }

        // The qualified name is needed because the local list shadows the top-level key.
        route.attributes.put(ai.grazie.cloud.annotations.deprecationInfo, collection)
    }
}

fun findDeprecatedApi(api: API): List<DeprecatedAPI> {
    val apiClass = api::class

    // Unlike the parameter scan, there is no DeprecationLevel filter here, so HIDDEN deprecations
    // are reported too.
    return apiClass.findAnnotations<Deprecated>().map {
        DeprecatedAPI(apiClass.qualifiedName, it.message, it.replaceWith.expression)
    }
}

fun findDeprecatedParams(api: API): List<DeprecatedParam> {
    val apiClass = api::class
    val result = LinkedHashSet<DeprecatedParam>()

    // Parameters typed by a type parameter rather than a class are skipped. The set drops
    // identical entries, such as one parameter repeated across two constructors, and keeps the
    // order in which they were first found.
    apiClass.nestedClasses.forEach { nestedClass ->
        nestedClass.constructors.forEach { constructor ->
            constructor.parameters.forEach { param ->
                (param.type.classifier as? KClass<*>)?.let { paramClass ->
                    paramClass.findAnnotations<Deprecated>()
                        .filter { it.level != DeprecationLevel.HIDDEN }
                        .forEach { deprecated ->
                            result.add(DeprecatedParam(
                                apiRequestClass = apiClass.qualifiedName,
                                parameter = param.name,
                                paramType = paramClass.qualifiedName,
                                message = deprecated.message,
                                replaceWithExpression = deprecated.replaceWith.expression
                            ))
                        }
                }
            }
        }
    }

    return result.toList()
}

/**
 * Falls back to an empty collection when collectAnnotations found nothing for this route.
 */
val Route.deprecationInfo: AnnotationInfoCollection
    get() = attributes.getOrNull(ai.grazie.cloud.annotations.deprecationInfo) ?: AnnotationInfoCollection.empty()
