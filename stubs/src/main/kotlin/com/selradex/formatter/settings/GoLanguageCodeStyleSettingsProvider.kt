// Stand-in for the Go language layer's code-style provider; not the real implementation.
package com.selradex.formatter.settings

import com.intellij.psi.codeStyle.CodeStyleConfigurable
import com.intellij.psi.codeStyle.CodeStyleSettings
import com.intellij.psi.codeStyle.LanguageCodeStyleSettingsProvider

open class GoLanguageCodeStyleSettingsProvider : LanguageCodeStyleSettingsProvider() {
  override fun createConfigurable(baseSettings: CodeStyleSettings, modelSettings: CodeStyleSettings): CodeStyleConfigurable =
    object : CodeStyleConfigurable {
      override fun getDisplayName() = "Go"
    }
}
