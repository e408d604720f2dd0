package com.intellij.go.performance.escapeAnalysis

import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project

@Service(Service.Level.PROJECT)
class GoEscapeAnalysisSettings(private val project: Project) {
  /**
   * Listeners run synchronously on the calling thread before this returns.
   */
  fun notifyChanged() {
    project.messageBus.syncPublisher(SETTINGS_CHANGED_TOPIC).settingsChanged()
  }
}
