/*
 * A single-method listener for SETTINGS_CHANGED_TOPIC, whose callback carries no data about what
 * changed.
 */
package com.intellij.go.performance.escapeAnalysis

import java.util.EventListener

fun interface GoEscapeAnalysisSettingsChangeListener : EventListener {
  fun settingsChanged()
}
