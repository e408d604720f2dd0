// Stand-in for the IDE platform's path and time utilities; not the real implementation.
package com.intellij.util

object PathUtil {
  @JvmStatic
  fun getFileName(path: String): String = path.trimEnd('/', '\\').substringAfterLast('/').substringAfterLast('\\')
}

object TimeoutUtil {
  @JvmStatic
  fun getDurationMillis(startNanoTime: Long): Long = (System.nanoTime() - startNanoTime) / 1_000_000
}
