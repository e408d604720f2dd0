// Stand-in for the IDE platform's execution-environment (Eel) paths, for the local machine only; not the real implementation.
package com.intellij.platform.eel.path

import com.intellij.platform.eel.EelDescriptor
import java.nio.file.InvalidPathException
import java.nio.file.Path

class EelPathException(raw: String, reason: String) : RuntimeException("$raw: $reason")

class EelPath private constructor(val descriptor: EelDescriptor, private val path: Path) {
  override fun toString() = path.toString()

  companion object {
    @JvmStatic
    fun parse(raw: String, descriptor: EelDescriptor): EelPath {
      val path = try { Path.of(raw) } catch (e: InvalidPathException) { throw EelPathException(raw, e.reason) }
      if (!path.isAbsolute) throw EelPathException(raw, "not an absolute path")
      return EelPath(descriptor, path.normalize())
    }
  }
}
