// Stand-in for the IDE platform's logging; not the real implementation.
package com.intellij.openapi.diagnostic

import kotlin.coroutines.cancellation.CancellationException

/** Writes warnings and errors to standard error; debug lines only with -Dstubs.log.debug=true. */
class Logger private constructor(private val category: String) {
  val isDebugEnabled: Boolean get() = java.lang.Boolean.getBoolean("stubs.log.debug")

  fun debug(message: String, t: Throwable? = null) { if (isDebugEnabled) print("DEBUG", message, t) }
  fun info(message: String, t: Throwable? = null) = print("INFO", message, t)
  fun warn(message: String, t: Throwable? = null) = print("WARN", message, t)
  /**
   * Only prints here, while the IDE also reports each logged error in its error dialog.
   */
  fun error(message: String, t: Throwable? = null) = print("ERROR", message, t)

  private fun print(level: String, message: String, t: Throwable?) {
    System.err.println("$level [$category] $message" + (t?.let { " - $it" } ?: ""))
  }

  companion object {
    @JvmStatic fun getInstance(category: String): Logger = Logger(category)
    @JvmStatic fun getInstance(cls: Class<*>): Logger = Logger("#" + cls.name)
  }
}

inline fun <reified T : Any> logger(): Logger = Logger.getInstance(T::class.java)

/** Marks exceptions that steer control flow and must never be logged or swallowed. */
interface ControlFlowException

fun rethrowControlFlowException(e: Throwable) {
  if (e is CancellationException || e is ControlFlowException) throw e
}
