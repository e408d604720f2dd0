// Stand-in for the IDE platform's highlighting daemon; not the real implementation.
package com.intellij.codeInsight.daemon

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

/** The stand-in has no highlighting passes, so there is nothing to restart. */
class DaemonCodeAnalyzer {
  /**
   * Does nothing, unlike the platform, which reruns highlighting of the file.
   */
  fun restart(file: PsiFile, reason: String) {}

  companion object {
    @JvmStatic fun getInstance(project: Project): DaemonCodeAnalyzer = project.service()
  }
}
