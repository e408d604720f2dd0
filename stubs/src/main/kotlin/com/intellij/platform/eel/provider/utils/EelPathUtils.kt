// Stand-in for the IDE platform's execution-environment (Eel) path utilities, for the local machine only; not the real implementation.
package com.intellij.platform.eel.provider.utils

import com.intellij.openapi.project.Project
import java.nio.file.Files
import java.nio.file.Path

object EelPathUtils {
  /**
   * The project is ignored and the directory is always local, unlike the platform, which creates
   * it in the project's environment.
   */
  @JvmStatic
  fun createTemporaryDirectory(@Suppress("UNUSED_PARAMETER") project: Project, prefix: String): Path = Files.createTempDirectory(prefix)
}
