// Stand-in for the utils library's multiplatform logger (ai.grazie.utils.mpp), which no registry
// serves: a thin layer over slf4j.
package ai.grazie.utils.mpp

import org.slf4j.Logger

class MPPLogger(private val logger: Logger) {
    fun warn(message: String, exception: Throwable? = null) = logger.warn(message, exception)
    fun error(message: () -> String) = logger.error(message())
    fun error(message: () -> String, exception: Throwable?) = logger.error(message(), exception)
    fun error(exception: Throwable?, message: () -> String) = logger.error(message(), exception)
    fun error(message: String, exception: Throwable? = null) = logger.error(message, exception)
}

object LoggerFactory

fun LoggerFactory.create(name: String): MPPLogger = MPPLogger(org.slf4j.LoggerFactory.getLogger(name))

fun LoggerFactory.create(clazz: kotlin.reflect.KClass<*>): MPPLogger =
    MPPLogger(org.slf4j.LoggerFactory.getLogger(clazz.java))
