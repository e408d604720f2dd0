package com.intellij.go.welcomeScreen.featuresTrainer.backend

import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindowManager

/**
 * Activates the project's Learn tool window and focuses its contents; nothing happens when no
 * window with that id is registered.
 */
internal fun handleClick(project: Project) {
  ToolWindowManager.getInstance(project).getToolWindow("Learn")?.activate(null, true)
}
