// Stand-in for the IDE platform's NIO file utilities; not the real implementation.
package com.intellij.openapi.util.io

import java.nio.file.InvalidPathException
import java.nio.file.Path

object NioFiles {
  @JvmStatic
  fun toPath(path: String): Path? = try { Path.of(path) } catch (_: InvalidPathException) { null }
}
