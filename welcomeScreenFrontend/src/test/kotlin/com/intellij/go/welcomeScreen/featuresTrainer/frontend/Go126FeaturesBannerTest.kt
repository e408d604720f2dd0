/*
 * Tests the Go 1.26 features banner end to end. Each test writes a versions list into a temp dir
 * and points the download property at it. It then opens a project there and renders the single
 * registered provider in a BannerScene. Finally it checks the visible texts, the rendered pixels,
 * the recorded usage events and the persisted show state. setUp clears shared recorders and
 * switches, and tearDown disposes the application so that state doesn't carry over between tests.
 */
package com.intellij.go.welcomeScreen.featuresTrainer.frontend

import com.intellij.go.common.frontend.welcomeScreen.rightTab.GoWelcomeRightTabBannerProviderBase
import com.intellij.go.frontback.statistics.GoWelcomeScreenTabUsageCollector.PromotionBanner
import com.intellij.ide.BrowserUtil
import com.intellij.ide.util.PropertiesComponent
import com.intellij.internal.statistic.eventLog.FeatureUsageLog
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.registry.Registry
import com.selradex.i18n.GoBundle
import com.selradex.sdk.download.GO_VERSIONS_URL_PROPERTY
import com.selradex.vgo.mod.codeInsight.modernizer.Go126FeaturesTabOpener
import java.nio.file.Path
import javax.imageio.ImageIO
import kotlin.io.path.writeText
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.skia.Bitmap
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class Go126FeaturesBannerTest {
  @TempDir
  lateinit var dir: Path
  /**
   * Lazy so that the project opens only after JUnit has injected dir.
   */
  private val project by lazy { ProjectManager.getInstance().loadAndOpenProject(dir.toString()) }
  /**
   * single() fails the test unless exactly one provider is registered.
   */
  private val provider by lazy { GoWelcomeRightTabBannerProviderBase.EP_NAME.extensionList.single() }
  /**
   * Order matters: the first entry is the close button's hint and the last is the action button's
   * text, which the tests click.
   */
  private val banner = listOf("banner.close.button.hint", "go126.features.banner.title", "go126.features.banner.text", "go126.features.banner.button.text")
    .map { GoBundle.message("go.non.modal.welcome.screen.$it") }
  private val button = banner.last()

  @BeforeEach
  fun setUp() {
    // The newest entry is a release candidate, so by default the newest stable version is 1.26.
    versions("go1.27rc1", "go1.26.0", "go1.25.7")
    FeatureUsageLog.events.clear()
    BrowserUtil.browsedUrls.clear()
    Go126FeaturesTabOpener.openedFor.clear()
    Go126FeaturesTabOpener.browserTabsSupported = false
    JewelTheme.isDark = false
  }

  @AfterEach
  fun tearDown() = ApplicationManager.disposeApplication()

  /** Writes the released-versions list; release candidates are unstable. */
  private fun versions(vararg names: String) {
    val file = dir.resolve("versions.json")
    // For example, go1.27rc1 becomes {"version":"go1.27rc1","stable":false}.
    file.writeText(names.joinToString(",", "[", "]") { """{"version":"$it","stable":${"rc" !in it}}""" })
    System.setProperty(GO_VERSIONS_URL_PROPERTY, file.toUri().toString())
  }

  private fun scene() = BannerScene(provider, project)
  private fun events() = FeatureUsageLog.events.map { it.eventId }

  @Test
  fun `newest Go 1_26 shows the banner with the theme's image, other versions or no list show nothing`() {
    for (theme in listOf("light", "dark")) {
      JewelTheme.isDark = theme == "dark"
      scene().use {
        assert(it.texts.containsAll(banner)) { it.texts }
        // The expected colour is the reference image's top-left pixel, compared against pixel
        // (100, 150) of the rendered banner image.
        val png = ImageIO.read(javaClass.getResource("/images/${theme}_theme.png")).getRGB(0, 0)
        assertEquals(png, Bitmap.makeFromImage(it.image).getColor(100, 150), theme)
      }
    }
    assertNotNull(PropertiesComponent.getInstance().getValue("go.126.features.onboarding.shown.at"), "first show stamped")
    assertEquals(mapOf("promotion_kind" to PromotionBanner.Go126Features), FeatureUsageLog.events.first().data)
    // One shown event per scene, one scene for each theme.
    assertEquals(listOf("banner.shown", "banner.shown"), events())

    // With this flag set, go1.27rc1 counts as newest, so 1.26 isn't newest and the banner stays
    // hidden.
    Registry.get("go.ift.promotion.for.rc.language.version").setValue(true)
    scene().use { assertEquals(emptyList(), it.texts, "a release candidate counts as newest") }
    Registry.get("go.ift.promotion.for.rc.language.version").resetToDefault()
    versions("go1.27.0", "go1.26.0")
    scene().use { assertEquals(emptyList(), it.texts, "newer than 1.26") }
    // The property still points at the now-missing file.
    dir.resolve("versions.json").toFile().delete()
    scene().use { assertEquals(emptyList(), it.texts, "unreadable list") }
  }

  @Test
  fun `button browses to the release notes unless the host can open the features tab`() {
    scene().use {
      // The host lacks browser tabs, so this click browses.
      it.click(button)
      assertEquals(listOf("https://tip.golang.org/doc/go1.26"), BrowserUtil.browsedUrls)
      Go126FeaturesTabOpener.browserTabsSupported = true
      it.click(button)
      assertEquals(listOf(project), Go126FeaturesTabOpener.openedFor)
      // The second click opened the tab instead of browsing.
      assertEquals(1, BrowserUtil.browsedUrls.size)
    }
    // Only one shown event, because the scene was created once despite two clicks.
    assertEquals(listOf("banner.shown", "banner.clicked", "banner.clicked"), events())
  }

  @Test
  fun `nothing shows past the 30-day window or after closing`() {
    val day = 24L * 60 * 60 * 1000
    for ((age, shows) in listOf(31 to false, 29 to true)) {
      // Back-dates the first-shown stamp: 31 days falls past the window and 29 falls within it.
      PropertiesComponent.getInstance().setValue("go.126.features.onboarding.shown.at", (System.currentTimeMillis() - age * day).toString())
      scene().use { assertEquals(shows, button in it.texts, "$age days") }
    }
    scene().use {
      // Clicking the close hint closes the banner and persists that.
      it.click(banner.first())
      assertEquals(emptyList(), it.texts)
    }
    assertFalse(provider.shouldShow)
    scene().use { assertEquals(emptyList(), it.texts, "closed for good") }
    // The 31-day scene logs nothing, the 29-day scene and the next one each log shown, and the
    // close logs closed.
    assertEquals(listOf("banner.shown", "banner.shown", "banner.closed"), events())
  }
}
