// Stand-in for the IDE platform's code-style settings; not the real implementation.
package com.intellij.psi.codeStyle

import com.intellij.openapi.extensions.ExtensionPointName

class CodeStyleSettings

interface CodeStyleConfigurable {
  fun getDisplayName(): String
}

abstract class LanguageCodeStyleSettingsProvider {
  abstract fun createConfigurable(baseSettings: CodeStyleSettings, modelSettings: CodeStyleSettings): CodeStyleConfigurable

  companion object {
    /** The providers that every registered contributor gives now. */
    @JvmStatic
    fun getAllProviders(): List<LanguageCodeStyleSettingsProvider> =
      LanguageCodeStyleSettingsContributor.EP_NAME.extensionList.flatMap { it.getProviders() }
  }
}

interface LanguageCodeStyleSettingsContributor {
  fun getProviders(): List<LanguageCodeStyleSettingsProvider>

  companion object {
    @JvmField
    val EP_NAME = ExtensionPointName<LanguageCodeStyleSettingsContributor>("com.intellij.langCodeStyleSettingsContributor")
  }
}
