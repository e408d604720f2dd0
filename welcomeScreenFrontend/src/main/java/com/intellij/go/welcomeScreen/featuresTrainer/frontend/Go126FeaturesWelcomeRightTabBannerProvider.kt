/*
 * Shows a dismissible welcome-screen banner that promotes Go 1.26 features. The banner starts
 * hidden. A one-time effect checks the inherited shouldShow flag, then runs isAvailable on a
 * shared coroutine scope and writes the result into the visibility state. Once visible, it loads
 * an image that matches the current theme and renders GoWelcomeRightTabBanner. Closing the banner
 * hides it and clears shouldShow. The action button hands off to the base class's
 * onBannerButtonClick.
 */
package com.intellij.go.welcomeScreen.featuresTrainer.frontend

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.unit.dp

import com.selradex.i18n.GoBundle
import com.selradex.sdk.GoSdkVersion
import com.selradex.sdk.download.getLatestGoSdkVersion
import com.selradex.vgo.mod.codeInsight.modernizer.Go126FeaturesTabOpener
import com.intellij.go.common.frontend.welcomeScreen.rightTab.GoWelcomeRightTabBanner
import com.intellij.go.common.frontend.welcomeScreen.rightTab.GoWelcomeRightTabBannerProviderBase
import com.intellij.go.frontback.statistics.GoWelcomeScreenTabUsageCollector
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.registry.Registry
import com.intellij.platform.project.projectId

import kotlinx.coroutines.launch

import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.skia.Image

import kotlin.time.Duration.Companion.days

/**
 * The base class gets two settings keys and a 30-day window in milliseconds.
 */
class Go126FeaturesWelcomeRightTabBannerProvider : GoWelcomeRightTabBannerProviderBase(
  "go.126.features.onboarding.should.show",
  "go.126.features.onboarding.shown.at",
  30L.days.inWholeMilliseconds
) {

  /**
   * Returns null, after logging an error, when the resource is missing or decoding throws, so the
   * caller can skip drawing.
   */
  @Composable
  private fun loadBannerPainter(): Painter? {
    val isDarkTheme = JewelTheme.isDark
    val imagePath = if (isDarkTheme) {
      "/images/dark_theme.png"
    }
    else {
      "/images/light_theme.png"
    }

    // Keying on the path means a theme switch decodes the other image once, while plain
    // recompositions reuse the cached painter.
    return remember(imagePath) {
      // runCatching covers decode exceptions, and the elvis branch below covers a missing
      // resource, so both failures end as a logged null.
      runCatching {
        Go126FeaturesWelcomeRightTabBannerProvider::class.java.getResourceAsStream(imagePath)?.use { stream ->
          val imageBytes = stream.readBytes()
          val skiaImage = Image.makeFromEncoded(imageBytes)
          BitmapPainter(skiaImage.toComposeImageBitmap())
        } ?: run {
          LOG.error("Failed to load banner image: resource not found at $imagePath")
          null
        }
      }.onFailure { exception ->
        LOG.error("Failed to load banner image: $imagePath", exception)
      }.getOrNull()
    }
  }

  @Composable
  override fun Banner(project: Project, modifier: Modifier) {
    // Starts false so nothing is drawn until the asynchronous availability check has finished.
    val isVisible = remember { mutableStateOf(false) }

    // The constant key runs this block once per entry into composition, not on every
    // recomposition.
    LaunchedEffect(true) {
      if (!shouldShow) return@LaunchedEffect
      project.projectId()
      // Running on the holder's scope rather than the effect's own means leaving composition does
      // not cancel the check; writing the state afterwards triggers a recomposition.
      Go126FeaturesPromotionCoroutineScopeHolder.scope.launch {
        isVisible.value = isAvailable(project)
      }
    }

    if (isVisible.value) {
      // Returning here renders nothing at all when the image cannot be loaded.
      val bannerPainter = loadBannerPainter() ?: run {
        LOG.error("Banner painter is null, banner will not be displayed")
        return
      }
      // onClose also persists shouldShow = false, so later effects return before any availability
      // check.
      GoWelcomeRightTabBanner(
        modifier = modifier,
        bannerPainter = bannerPainter,
        bannerDescription = GoBundle.message("go.non.modal.welcome.screen.banner.close.button.hint"),
        onClose = {
          isVisible.value = false
          shouldShow = false
        },
        titleText = GoBundle.message("go.non.modal.welcome.screen.go126.features.banner.title"),
        mainText = GoBundle.message("go.non.modal.welcome.screen.go126.features.banner.text"),
        buttonText = GoBundle.message("go.non.modal.welcome.screen.go126.features.banner.button.text"),
        bannerWidth = 251.dp,
        onButtonClick = {
          Go126FeaturesPromotionCoroutineScopeHolder.scope.launch {
            onBannerButtonClick(this@Go126FeaturesWelcomeRightTabBannerProvider, project)
          }
        },
        promotionKind = GoWelcomeScreenTabUsageCollector.PromotionBanner.Go126Features
      )
    }
  }

  /**
   * Counts release-candidate SDKs only when the registry flag is on. No known latest version gives
   * false, and only an exact 1.26 match passes; for example, a latest version of 1.27 hides the
   * banner.
   */
  override suspend fun isAvailable(project: Project): Boolean {
    val rcIncluded = Registry.`is`("go.ift.promotion.for.rc.language.version")
    val latestGoVersion = getLatestGoSdkVersion(project, rcIncluded) ?: return false
    return latestGoVersion == GoSdkVersion.GO_1_26
  }

  override suspend fun onClick(project: Project) {
    // A true result means the in-IDE tab opened; otherwise the code logs a warning and opens the
    // release notes in the external browser.
    if (Go126FeaturesTabOpener.openTab(project)) return
    LOG.warn("JCEF is not supported, banner will not be displayed. Please, report this issue to JetBrains: https://youtrack.jetbrains.com/newIssue?project=GO&description=JCEF+is+not+supported+on+this+platform")
    BrowserUtil.browse("https://tip.golang.org/doc/go1.26")
  }

  companion object {
    private val LOG = logger<Go126FeaturesWelcomeRightTabBannerProvider>()
  }
}
