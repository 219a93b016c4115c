// Stand-in for the logger net.sergeych.mp_logger: tagged messages to standard error.
package net.sergeych.mp_logger

open class LogTag(val logTag: String)

fun LogTag.info(message: () -> String) = System.err.println("I/$logTag: ${message()}")
