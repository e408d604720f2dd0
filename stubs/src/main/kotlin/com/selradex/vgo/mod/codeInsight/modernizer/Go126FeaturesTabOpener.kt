// Stand-in for the Go language layer's Go 1.26 features tab; not the real implementation.
package com.selradex.vgo.mod.codeInsight.modernizer

import com.intellij.openapi.project.Project
import java.util.concurrent.CopyOnWriteArrayList

object Go126FeaturesTabOpener {
  /** The host's setting: whether it can open an in-IDE browser tab (off by default). */
  @Volatile
  var browserTabsSupported: Boolean = false
  val openedFor: MutableList<Project> = CopyOnWriteArrayList()

  /** Opens the features tab for [project]; false when the host has no in-IDE browser tab. */
  fun openTab(project: Project): Boolean {
    if (!browserTabsSupported) return false
    openedFor += project
    return true
  }
}
