/*
 * Calls the two welcome-screen remote APIs against a real project and prints their answers. The Go
 * versions list comes from a local JSON file whose URI goes into a system property before anything
 * is queried. The file is rewritten for each scenario with one release candidate and one stable
 * version. Promotion availability is printed for both values of the rc registry key. Then lessons
 * are opened by id, and clicks are sent with and without a Learn tool window.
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
import java.nio.file.Files
import kotlin.io.path.writeText
import kotlinx.coroutines.runBlocking
import training.learn.CourseManager
import training.learn.Lesson

/** Plays the IDE's welcome screen against 005's backend APIs. */
fun main() {
  val dir = Files.createTempDirectory("go126-welcome")
  val list = dir.resolve("versions.json")
  // The property is set once; only the file's content changes inside the loop below.
  System.setProperty(GO_VERSIONS_URL_PROPERTY, list.toUri().toString())
  val project = ProjectManager.getInstance().loadAndOpenProject(dir.toString())
  val id = project.projectId()
  // Registers one Go lesson, so openLesson can be tried with a known id next to an unknown one.
  val course = CourseManager.getInstance().apply { registerLessons("go", Lesson("go.new.expr", "new(expr)")) }
  val apis = RemoteApis.getInstance()
  val features = apis.get(remoteApiDescriptor<Go126FeaturesWelcomeScreenApi>())
  val ift = apis.get(remoteApiDescriptor<GoIftWelcomeScreenApi>())
  runBlocking {
    for ((rc, stable) in listOf("go1.26rc1" to "go1.25.3", "go1.27rc1" to "go1.26.1")) {
      list.writeText("""[{"version":"$rc","stable":false},{"version":"$stable","stable":true}]""")
      for (on in listOf(false, true)) {
        Registry.get("go.ift.promotion.for.rc.language.version").setValue(on)
        println("$rc, $stable, rc key $on: promotion=${ift.isAvailable(id)}")
      }
    }
    for (lesson in listOf("go.unknown", "go.new.expr")) {
      features.openLesson(id, lesson)
      println("openLesson($lesson): opened=${course.openedLesson?.name}, way=${course.startingWay}")
    }
    val tools = ToolWindowManager.getInstance(project)
    for (learn in listOf(false, true)) {
      // Learn is registered only on the second pass, so the first click shows the behaviour
      // without that tool window.
      if (learn) tools.registerToolWindow("Learn")
      ift.onClick(id)
      println("onClick, Learn registered $learn: active=${tools.activeToolWindowId}")
    }
  }
  ApplicationManager.disposeApplication()
  dir.toFile().deleteRecursively()
}
