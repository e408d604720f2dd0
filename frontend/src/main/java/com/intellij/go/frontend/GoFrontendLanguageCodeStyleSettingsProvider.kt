/*
 * Keeps the inherited Go code style settings provider on the frontend but refuses to build its
 * settings page.
 */
package com.intellij.go.frontend

import com.selradex.formatter.settings.GoLanguageCodeStyleSettingsProvider
import com.intellij.psi.codeStyle.CodeStyleConfigurable
import com.intellij.psi.codeStyle.CodeStyleSettings

class GoFrontendLanguageCodeStyleSettingsProvider : GoLanguageCodeStyleSettingsProvider() {
  /**
   * Every call throws RuntimeException, so callers must not request a configurable from this
   * provider.
   */
  override fun createConfigurable(baseSettings: CodeStyleSettings, modelSettings: CodeStyleSettings): CodeStyleConfigurable =
    throw RuntimeException("GoCodeStyleConfigurable not supported on the frontend")
}
