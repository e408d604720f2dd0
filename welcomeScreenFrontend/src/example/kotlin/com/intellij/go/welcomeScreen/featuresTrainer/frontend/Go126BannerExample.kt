/*
 * Composes the banner provider registered in plugin.xml in an offscreen Compose scene, reads what
 * it shows through the semantics tree and clicks it with pointer events. BannerScene renders until
 * the banner's coroutines in the promotion scope finish and nothing is left to recompose, so each
 * image and text list reflects a settled banner. main paints the banner in light and dark, presses
 * its button with the in-IDE browser tab off and then on, closes it, and opens a fresh scene to
 * see whether it stays closed.
 */
package com.intellij.go.welcomeScreen.featuresTrainer.frontend

import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.unit.Density
import com.intellij.go.common.frontend.welcomeScreen.rightTab.GoWelcomeRightTabBannerProviderBase
import com.intellij.ide.BrowserUtil
import com.intellij.internal.statistic.eventLog.FeatureUsageLog
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.selradex.sdk.download.GO_VERSIONS_URL_PROPERTY
import com.selradex.vgo.mod.codeInsight.modernizer.Go126FeaturesTabOpener
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeBytes
import kotlin.io.path.writeText
import kotlin.system.exitProcess
import kotlinx.coroutines.job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Image

/** Plays the welcome tab: composes a banner provider headlessly at 2x and clicks it through pointer events. */
class BannerScene(provider: GoWelcomeRightTabBannerProviderBase, project: Project) : AutoCloseable {
  /**
   * 502 by 600 pixels at density 2 lays the banner out in 251 by 300 dp.
   */
  private val scene = ImageComposeScene(2 * 251, 2 * 300, Density(2f)) { provider.Banner(project, Modifier) }
  lateinit var image: Image

  init { settle() }

  /** The texts and descriptions the banner shows, as a screen reader finds them. */
  val texts: List<String> get() = nodes().flatMap { it.texts() }

  /** Clicks the middle of the control showing [text] (a text or a description). */
  fun click(text: String) {
    // Takes the first node in preorder whose text or description matches; first() throws when none
    // does. A press followed by a release at the node's centre makes one primary click.
    val node = nodes().first { text in it.texts() }
    for (type in listOf(PointerEventType.Press, PointerEventType.Release)) {
      scene.sendPointerEvent(type, node.boundsInRoot.center, button = PointerButton.Primary)
    }
    settle()
  }

  /** Renders until the banner's background work is done and nothing is left to recompose. */
  private fun settle() {
    do {
      image = scene.render()
      // These are the coroutines the banner launched in the promotion scope; they are joined so
      // their results land before the next render.
      val busy = Go126FeaturesPromotionCoroutineScopeHolder.scope.coroutineContext.job.children.toList()
      runBlocking { busy.joinAll() }
      // State written outside a composition reaches the scene only after apply notifications;
      // another frame then runs while jobs had run or invalidations remain.
      Snapshot.sendApplyNotifications()
    } while (busy.isNotEmpty() || scene.hasInvalidations())
  }

  private fun nodes() = scene.semanticsOwners.flatMap { all(it.rootSemanticsNode) }
  private fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::all)
  private fun SemanticsNode.texts() =
    config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

  override fun close() = scene.close()
}

/** Plays the IDE: loads the part's plugin.xml, shows its welcome banner in both themes, clicks its button and closes it. */
fun main(args: Array<String>) {
  val dir = Files.createTempDirectory("banner-example")
  val versions = dir.resolve("versions.json")
  versions.writeText("""[{"version":"go1.26.0","stable":true},{"version":"go1.27rc1","stable":false},{"version":"go1.25.7","stable":true}]""")
  System.setProperty(GO_VERSIONS_URL_PROPERTY, versions.toUri().toString())
  val project = ProjectManager.getInstance().loadAndOpenProject(dir.toString())
  // single() expects exactly one registered provider and throws otherwise.
  val provider = GoWelcomeRightTabBannerProviderBase.EP_NAME.extensionList.single()
  println("Banner provider from plugin.xml: ${provider.javaClass.simpleName}")

  val out = Path.of(args.firstOrNull() ?: "target").createDirectories()
  // JewelTheme.isDark is a plain field, not Compose state, so each theme gets a new scene rather
  // than a recomposition.
  for (dark in listOf(false, true)) {
    JewelTheme.isDark = dark
    BannerScene(provider, project).use {
      val png = out.resolve("go126-banner-${if (dark) "dark" else "light"}.png")
      // encodeToData returns null when encoding fails.
      png.writeBytes(it.image.encodeToData(EncodedImageFormat.PNG)!!.bytes)
      println("${if (dark) "Dark" else "Light"} theme: shows ${it.texts}; painted to $png")
    }
  }
  JewelTheme.isDark = false
  BannerScene(provider, project).use {
    it.click("Explore Go 1.26")
    // Go126FeaturesTabOpener refuses while browserTabsSupported is false, so openedFor stays empty
    // after this first click.
    println("Button without an in-IDE browser tab: browsed ${BrowserUtil.browsedUrls}, features tab opened for ${Go126FeaturesTabOpener.openedFor}")
    Go126FeaturesTabOpener.browserTabsSupported = true
    it.click("Explore Go 1.26")
    println("Button with an in-IDE browser tab: browsed ${BrowserUtil.browsedUrls}, features tab opened for ${Go126FeaturesTabOpener.openedFor}")
    it.click("Close banner")
    println("After closing: shows ${it.texts}, shouldShow=${provider.shouldShow}")
  }
  // A new scene shows whether the close outlived the scene it was made in.
  BannerScene(provider, project).use { println("Welcome screen opened again: shows ${it.texts}") }
  println("Logged events: ${FeatureUsageLog.events}")

  ProjectManager.getInstance().closeAndDispose(project)
  ApplicationManager.disposeApplication()
  dir.toFile().deleteRecursively()
  exitProcess(0)
}
