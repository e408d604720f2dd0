/*
 * Tests the welcome-screen remote APIs obtained through RemoteApis, with a project opened lazily
 * on the JUnit temporary directory. One test points the Go versions list at a local file. It
 * checks promotion against the rc registry key, and what a click does before and after a Learn
 * tool window exists. The other test registers lessons for two languages and checks that only the
 * Go lesson opens, with the welcome screen as its starting way.
 */
package com.intellij.go.welcomeScreen.featuresTrainer.backend

import com.intellij.go.welcomeScreen.featuresTrainer.Go126FeaturesWelcomeScreenApi
import com.intellij.go.welcomeScreen.featuresTrainer.GoIftWelcomeScreenApi
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.wm.ToolWindowManager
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

class Go126WelcomeScreenBackendTest {
  @TempDir
  lateinit var dir: Path
  /**
   * Lazy so that the project is loaded only on first use, after JUnit has injected dir; a plain
   * initializer would read the lateinit field while the object is still being constructed.
   */
  private val project by lazy { ProjectManager.getInstance().loadAndOpenProject(dir.toString()) }
  private val id by lazy { project.projectId() }

  @AfterTest
  fun tearDown() = ApplicationManager.disposeApplication()

  @Test
  fun `promotion for 1_25 with own rc key, click activates Learn`(): Unit = runBlocking {
    // The rc entry has no stable flag, while go1.25.3 is marked stable. With the rc key off,
    // promotion is expected to be available, and switching the key on is expected to hide it.
    dir.resolve("v.json").writeText("""[{"version":"go1.26rc1"},{"version":"go1.25.3","stable":true}]""")
    System.setProperty(GO_VERSIONS_URL_PROPERTY, dir.resolve("v.json").toUri().toString())
    val ift = RemoteApis.getInstance().get(remoteApiDescriptor<GoIftWelcomeScreenApi>())
    assertTrue(ift.isAvailable(id))
    Registry.get("go.ift.promotion.for.rc.language.version").setValue(true)
    assertFalse(ift.isAvailable(id))
    val tools = ToolWindowManager.getInstance(project)
    ift.onClick(id)
    assertNull(tools.activeToolWindowId)
    tools.registerToolWindow("Learn")
    ift.onClick(id)
    assertEquals("Learn", tools.activeToolWindowId)
  }

  @Test
  fun `lesson opens in the Go course only`(): Unit = runBlocking {
    val features = RemoteApis.getInstance().get(remoteApiDescriptor<Go126FeaturesWelcomeScreenApi>())
    val course = CourseManager.getInstance()
    course.registerLessons("kotlin", Lesson("kt", "Kotlin"))
    course.registerLessons("go", Lesson("go", "new(expr)"))
    // Language support is switched to Kotlin. Even so, opening the Kotlin lesson id is expected to
    // open nothing, while the Go lesson still opens.
    LangManager.getInstance().updateLangSupport("kotlin")
    course.findLessonById("kt")
    features.openLesson(id, "kt")
    assertNull(course.openedLesson)
    features.openLesson(id, "go")
    assertEquals("new(expr)", course.openedLesson?.name)
    assertEquals(LessonStartingWay.WELCOME_SCREEN, course.startingWay)
  }
}
