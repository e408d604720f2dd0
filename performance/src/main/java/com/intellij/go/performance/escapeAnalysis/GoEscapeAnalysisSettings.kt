/*
 * Gives each project a service whose notifyChanged broadcasts a settings-changed event to every
 * listener subscribed to SETTINGS_CHANGED_TOPIC on that project's message bus.
 */
package com.intellij.go.performance.escapeAnalysis

import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.util.messages.Topic

@Service(Service.Level.PROJECT)
class GoEscapeAnalysisSettings(private val project: Project) {
  fun notifyChanged() {
    project.messageBus.syncPublisher(SETTINGS_CHANGED_TOPIC).settingsChanged()
  }
}

/**
 * BroadcastDirection.NONE keeps events on this project's bus, without passing them to parent or
 * child buses.
 */
@Topic.ProjectLevel
val SETTINGS_CHANGED_TOPIC: Topic<GoEscapeAnalysisSettingsChangeListener> = Topic<GoEscapeAnalysisSettingsChangeListener>(
  GoEscapeAnalysisSettingsChangeListener::class.java,
  Topic.BroadcastDirection.NONE
)
