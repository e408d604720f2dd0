// Stand-in for the IDE platform's network utilities; not the real implementation.
package com.intellij.util.net

import java.net.ServerSocket

object NetUtils {
  /** A port on this machine that is free right now. */
  @JvmStatic fun findAvailableSocketPort(): Int = ServerSocket(0).use { it.localPort }
}
