/*
 * Implements the RPC call that opens a features-trainer lesson for a project. Everything after the
 * project lookup runs on the EDT. Go language support is set first, then the course modules are
 * cleared, then the lesson is found by its id. The lesson is opened with the welcome-screen
 * starting way.
 */
package com.intellij.go.welcomeScreen.featuresTrainer.backend

import com.intellij.go.welcomeScreen.featuresTrainer.Go126FeaturesWelcomeScreenApi
import com.intellij.openapi.application.EDT
import com.intellij.openapi.diagnostic.logger
import com.intellij.platform.project.ProjectId
import com.intellij.platform.project.findProject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import training.lang.LangManager
import training.learn.CourseManager
import training.statistic.LessonStartingWay

/**
 * Backend implementation of the Go 1.26 Features welcome screen actions.
 */
internal class BackendGo126FeaturesWelcomeScreenApi : Go126FeaturesWelcomeScreenApi {

  override suspend fun openLesson(projectId: ProjectId, lessonId: String) {
    val project = projectId.findProject()

    withContext(Dispatchers.EDT) {
      LangManager.getInstance().updateLangSupport("go")

      val courseManager = CourseManager.getInstance()
      // Clearing comes after the switch to Go and before findLessonById, so the search runs on the
      // state left after that reset.
      courseManager.clearModules()

      val lesson = courseManager.findLessonById(lessonId)
      if (lesson == null) {
        LOG.warn("Lesson not found: $lessonId")
        // This only leaves the EDT block: openLesson still returns normally, so an unknown id
        // never reaches the caller as an error.
        return@withContext
      }

      LOG.debug("Opening lesson: ${lesson.name} (id=$lessonId)")
      courseManager.openLesson(
        project,
        lesson,
        LessonStartingWay.WELCOME_SCREEN,
        true
      )
    }
  }

  companion object {
    private val LOG = logger<BackendGo126FeaturesWelcomeScreenApi>()
  }
}
