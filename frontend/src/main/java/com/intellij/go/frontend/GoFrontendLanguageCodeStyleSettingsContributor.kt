/*
 * Contributes the frontend Go code style provider, except while the settings UI is being
 * traversed.
 */
package com.intellij.go.frontend

import com.intellij.ide.ui.search.TraverseUIMode
import com.intellij.psi.codeStyle.LanguageCodeStyleSettingsContributor
import com.intellij.psi.codeStyle.LanguageCodeStyleSettingsProvider

class GoFrontendLanguageCodeStyleSettingsContributor: LanguageCodeStyleSettingsContributor {
  override fun getProviders(): List<LanguageCodeStyleSettingsProvider> {
    // While traversal mode is active, an empty list is returned, so no Go provider is contributed.
    return if (TraverseUIMode.getInstance().isActive) {
      listOf<LanguageCodeStyleSettingsProvider>()
    }
    else {
      listOf<LanguageCodeStyleSettingsProvider>(GoFrontendLanguageCodeStyleSettingsProvider())
    }
  }
}
