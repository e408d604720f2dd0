/*
 * Serves the welcome-screen entry point for the IDE features trainer. isAvailable checks the
 * newest Go SDK version for the project, and onClick brings the trainer tool window to the front
 * on the EDT.
 */
package com.intellij.go.welcomeScreen.featuresTrainer.backend

import com.selradex.sdk.GoSdkVersion
import com.selradex.sdk.download.getLatestGoSdkVersion
import com.intellij.go.welcomeScreen.featuresTrainer.GoIftWelcomeScreenApi
import com.intellij.openapi.application.EDT
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.platform.project.ProjectId
import com.intellij.platform.project.findProject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class BackendGoIftWelcomeScreenApi : GoIftWelcomeScreenApi {
  override suspend fun isAvailable(projectId: ProjectId): Boolean {
    val project = projectId.findProject()
    // When this registry flag is on, release-candidate versions count when picking the latest
    // version.
    val allowRcLanguageVersions = Registry.`is`("go.ift.promotion.for.rc.language.version")

    val latestVersion = getLatestGoSdkVersion(project, allowRcLanguageVersions) ?: return false
    // Exact match only: no version found gives false, and a newer latest version such as GO_1_26
    // also gives false.
    return latestVersion == GoSdkVersion.GO_1_25
  }

  override suspend fun onClick(projectId: ProjectId) {
    val project = projectId.findProject()
    withContext(Dispatchers.EDT) {
      // If no tool window has this id, the null-safe call turns the click into a no-op; activation
      // also moves focus to its contents.
      ToolWindowManager.getInstance(project).getToolWindow(IFT_TOOLWINDOW_ID)?.activate(null, true)
    }
  }
}

private const val IFT_TOOLWINDOW_ID = "Learn"
