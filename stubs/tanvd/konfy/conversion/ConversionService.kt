// Stand-in for the konfy configuration library's conversions (tanvd.konfy.conversion), which no
// registry serves: turns configuration text into the requested type.
package tanvd.konfy.conversion

import java.lang.reflect.GenericArrayType
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

object ConversionService {
    /**
     * Converts [value] to [type]: strings, numbers, booleans, enums (by name, any case), and arrays
     * or lists of those from comma-separated text.
     */
    fun convert(value: String, type: Type): Any? {
        val raw = when (type) {
            is ParameterizedType -> type.rawType as Class<*>
            is GenericArrayType -> return convertList(value, type.genericComponentType).toArray(type.genericComponentType)
            else -> type as Class<*>
        }
        return when {
            raw.isArray -> convertList(value, raw.componentType).toArray(raw.componentType)
            List::class.java.isAssignableFrom(raw) || Collection::class.java == raw ->
                convertList(value, (type as? ParameterizedType)?.actualTypeArguments?.first() ?: String::class.java)
            else -> convertScalar(value.trim(), raw)
        }
    }

    private fun convertList(value: String, elementType: Type): List<Any?> =
        value.split(',').map { it.trim() }.filter { it.isNotEmpty() }.map { convert(it, elementType) }

    private fun List<Any?>.toArray(componentType: Type): Any {
        val array = java.lang.reflect.Array.newInstance(componentType as Class<*>, size)
        forEachIndexed { index, element -> java.lang.reflect.Array.set(array, index, element) }
        return array
    }

    private fun convertScalar(value: String, type: Class<*>): Any = when (type) {
        String::class.java, Any::class.java, CharSequence::class.java -> value
        Int::class.java, Int::class.javaObjectType -> value.toInt()
        Long::class.java, Long::class.javaObjectType -> value.toLong()
        Double::class.java, Double::class.javaObjectType -> value.toDouble()
        Float::class.java, Float::class.javaObjectType -> value.toFloat()
        Boolean::class.java, Boolean::class.javaObjectType -> value.toBooleanStrict()
        else -> if (type.isEnum) {
            type.enumConstants.first { (it as Enum<*>).name.equals(value, ignoreCase = true) }
        } else {
            throw IllegalArgumentException("Cannot convert config value to ${type.name}")
        }
    }
}
