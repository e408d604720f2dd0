/*
 * Tests the backend APIs against a Go version list that the test writes to the temporary folder,
 * rewriting it between calls to change the answers.
 */
package com.intellij.go.welcomeScreen.featuresTrainer.backend

import com.intellij.go.welcomeScreen.featuresTrainer.GoFeaturesWelcomeScreenApi
import com.intellij.go.welcomeScreen.featuresTrainer.GoIftWelcomeScreenApi
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.platform.project.findProject
import com.intellij.platform.project.projectId
import com.intellij.platform.rpc.backend.RemoteApis
import com.selradex.sdk.download.GO_VERSIONS_URL_PROPERTY
import fleet.rpc.remoteApiDescriptor
import java.nio.file.Path
import kotlin.io.path.writeText
import kotlin.test.*
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir
import training.lang.LangManager
import training.learn.CourseManager
import training.learn.Lesson
import training.statistic.LessonStartingWay

class GoWelcomeScreenBackendTest {
  @TempDir
  lateinit var dir: Path
  private val id by lazy { ProjectManager.getInstance().loadAndOpenProject(dir.toString()).projectId() }
  private val features get() = RemoteApis.getInstance().get(remoteApiDescriptor<GoFeaturesWelcomeScreenApi>())

  /**
   * Entries containing rc are marked unstable and all others stable, so gotip and devel count as
   * stable; "go1.27rc1" becomes {"version":"go1.27rc1","stable":false}.
   */
  private fun versions(vararg entries: String) {
    dir.resolve("v.json").writeText(entries.joinToString(",", "[", "]") { """{"version":"$it","stable":${"rc" !in it}}""" })
    System.setProperty(GO_VERSIONS_URL_PROPERTY, dir.resolve("v.json").toUri().toString())
  }

  @AfterTest
  fun tearDown() = ApplicationManager.disposeApplication()

  @Test
  fun `latest Go version, rc with the key on, none when unknown`(): Unit = runBlocking {
    // With the key off the rc is skipped and go1.26.1 gives 1.26; with it on, go1.27rc1 gives
    // 1.27. An unparsable entry such as gotip or devel gives null, even when go1.26.1 follows
    // devel, and so does a missing list.
    versions("go1.27rc1", "go1.26.1", "go1.25.3")
    assertEquals("1.26", features.getLatestGoVersion(id))
    Registry.get("go.show.promotion.banner.for.rc.version").setValue(true)
    assertEquals("1.27", features.getLatestGoVersion(id))
    versions("gotip")
    assertNull(features.getLatestGoVersion(id))
    versions("devel", "go1.26.1")
    assertNull(features.getLatestGoVersion(id))
    dir.resolve("v.json").toFile().delete()
    assertNull(features.getLatestGoVersion(id))
  }

  @Test
  fun `promotion for 1_25, click activates Learn`(): Unit = runBlocking {
    val ift = RemoteApis.getInstance().get(remoteApiDescriptor<GoIftWelcomeScreenApi>())
    versions("go1.26rc1", "go1.25.3")
    // With go1.26rc1 skipped the latest is 1.25 and the promotion shows; counting the rc makes it
    // 1.26 and hides the promotion.
    assertTrue(ift.isAvailable(id))
    Registry.get("go.show.promotion.banner.for.rc.version").setValue(true)
    assertFalse(ift.isAvailable(id))
    val tools = ToolWindowManager.getInstance(id.findProject())
    // Without a Learn tool window the click activates nothing; once one is registered it becomes
    // the active window.
    ift.onClick(id)
    assertNull(tools.activeToolWindowId)
    tools.registerToolWindow("Learn")
    ift.onClick(id)
    assertEquals("Learn", tools.activeToolWindowId)
  }

  @Test
  fun `lesson opens in the Go course only`(): Unit = runBlocking {
    val course = CourseManager.getInstance()
    course.registerLessons("kotlin", Lesson("kt", "Kotlin"))
    course.registerLessons("go", Lesson("go", "Generics"))
    LangManager.getInstance().updateLangSupport("kotlin")
    // In the CourseManager here, this lookup caches the Kotlin lessons as the current modules, yet
    // only the Go lesson opens below.
    course.findLessonById("kt")
    features.openLesson(id, "kt")
    assertNull(course.openedLesson)
    features.openLesson(id, "go")
    assertEquals("Generics", course.openedLesson?.name)
    assertEquals(LessonStartingWay.WELCOME_SCREEN, course.startingWay)
  }
}
