// Stand-in for the konfy configuration library's conversions (tanvd.konfy.conversion), which no
// registry serves: turns configuration text into the requested type.
package tanvd.konfy.conversion

import java.lang.reflect.Type

object ConversionService {
    /**
     * Converts [value] to [type]: strings, numbers, booleans, enums (by name, any case), and arrays
     * of those from comma-separated text.
     */
    fun convert(value: String, type: Type): Any? {
        val raw = type as Class<*>
        if (!raw.isArray) return convertScalar(value.trim(), raw)
        val elements = value.split(',').map { it.trim() }.filter { it.isNotEmpty() }
        val array = java.lang.reflect.Array.newInstance(raw.componentType, elements.size)
        elements.forEachIndexed { index, element -> java.lang.reflect.Array.set(array, index, convertScalar(element, raw.componentType)) }
        return array
    }

    private fun convertScalar(value: String, type: Class<*>): Any = when (type) {
        String::class.java -> value
        Int::class.java, Int::class.javaObjectType -> value.toInt()
        Long::class.java, Long::class.javaObjectType -> value.toLong()
        Boolean::class.java, Boolean::class.javaObjectType -> value.toBooleanStrict()
        else -> if (type.isEnum) {
            type.enumConstants.first { (it as Enum<*>).name.equals(value, ignoreCase = true) }
        } else {
            throw IllegalArgumentException("Cannot convert config value to ${type.name}")
        }
    }
}
