/*
 * Keeps a banner's visibility in application-wide properties: a closed flag and a first-shown
 * timestamp decide whether it still appears, while subclasses supply the composable content, the
 * availability check and the click action.
 */
package com.intellij.go.common.frontend.welcomeScreen.rightTab

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project

/** A banner on the Go welcome screen's right tab, shown until closed or until [windowMs] have passed since it was first shown. */
abstract class GoWelcomeRightTabBannerProviderBase(
  private val shouldShowKey: String,
  private val shownAtKey: String,
  private val windowMs: Long,
) {
  /** Reading it while not closed stamps the first time the banner is shown. */
  var shouldShow: Boolean
    get() {
      val properties = PropertiesComponent.getInstance()
      if (!properties.getBoolean(shouldShowKey, true)) return false
      val now = System.currentTimeMillis()
      val shownAt = properties.getLong(shownAtKey, 0)
      if (shownAt == 0L) properties.setValue(shownAtKey, now.toString())
      // A stored time of 0 means never shown, so the first read stamps now and shows the banner.
      // With a 30-day window, a stamp 29 days old still shows and one 31 days old does not.
      return shownAt == 0L || now - shownAt < windowMs
    }
    set(value) = PropertiesComponent.getInstance().setValue(shouldShowKey, value)

  @Composable
  abstract fun Banner(project: Project, modifier: Modifier)

  abstract suspend fun isAvailable(project: Project): Boolean

  abstract suspend fun onClick(project: Project)

  companion object {
    val EP_NAME = ExtensionPointName<GoWelcomeRightTabBannerProviderBase>("com.intellij.go.welcomeRightTabBannerProvider")
  }
}
