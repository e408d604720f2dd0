// Stand-in for the IDE platform's execution-environment (Eel) file utilities, for the local machine only; not the real implementation.
package com.intellij.platform.eel.fs

import java.nio.file.Path

object EelFileUtils {
  @JvmStatic
  fun deleteRecursively(path: Path) {
    path.toFile().deleteRecursively()
  }
}
