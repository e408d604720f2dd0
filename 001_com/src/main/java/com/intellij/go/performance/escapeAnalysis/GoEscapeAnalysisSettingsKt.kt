@file:JvmName("GoEscapeAnalysisSettingsKt")

package com.intellij.go.performance.escapeAnalysis

import com.intellij.util.messages.Topic

/**
 * NONE keeps events on this project's bus, not parent buses.
 */
@Topic.ProjectLevel
val SETTINGS_CHANGED_TOPIC: Topic<GoEscapeAnalysisSettingsChangeListener> = Topic<GoEscapeAnalysisSettingsChangeListener>(
  GoEscapeAnalysisSettingsChangeListener::class.java,
  Topic.BroadcastDirection.NONE
)
