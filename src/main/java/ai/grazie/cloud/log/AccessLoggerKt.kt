/*
 * Exposes one shared SLF4J logger named "access-log" for access records.
 */
@file:JvmName("AccessLoggerKt")

package ai.grazie.cloud.log

import org.slf4j.Logger
import org.slf4j.LoggerFactory

val AccessLogger: Logger = LoggerFactory.getLogger("access-log")
