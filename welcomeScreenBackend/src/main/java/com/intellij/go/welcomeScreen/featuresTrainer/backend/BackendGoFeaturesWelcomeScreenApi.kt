/*
 * Serves the Go welcome screen's remote calls on the backend. One call finds the newest Go SDK
 * version and turns it into display text; the other switches learning support to Go and opens a
 * course lesson by id. Both first resolve the project from its id. Then they move the work to the
 * IO dispatcher or the EDT.
 */
package com.intellij.go.welcomeScreen.featuresTrainer.backend

import com.selradex.sdk.GoSdkVersion
import com.selradex.sdk.download.getLatestGoSdkVersion
import com.intellij.go.welcomeScreen.featuresTrainer.GoFeaturesWelcomeScreenApi
import com.intellij.openapi.application.EDT
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.registry.Registry
import com.intellij.platform.project.ProjectId
import com.intellij.platform.project.findProject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import training.lang.LangManager
import training.learn.CourseManager
import training.statistic.LessonStartingWay

/**
 * Backend implementation of GoFeaturesWelcomeScreenApi.
 * Runs on the backend and has access to Project context.
 */
class BackendGoFeaturesWelcomeScreenApi : GoFeaturesWelcomeScreenApi {

    override suspend fun getLatestGoVersion(projectId: ProjectId): String? {
        val project = projectId.findProject()
        // This registry flag decides whether release-candidate versions count when looking up the
        // latest version.
        val includeRC = Registry.`is`("go.show.promotion.banner.for.rc.version")

        // The lookup runs on the IO dispatcher, and a null result makes the whole call return
        // null.
        val version = withContext(Dispatchers.IO) {
            getLatestGoSdkVersion(project, includeRC)
        } ?: return null

        // UNKNOWN and GO_DEVEL are treated like a failed lookup and map to null; any other version
        // is returned through toString.
        return when (version) {
            GoSdkVersion.UNKNOWN, GoSdkVersion.GO_DEVEL -> null
            else -> version.toString()
        }
    }

    override suspend fun openLesson(projectId: ProjectId, lessonId: String) {
        val project = projectId.findProject()

        // Lesson opening runs on EDT
        withContext(Dispatchers.EDT) {
            // Switch the language support to Go
            LangManager.getInstance().updateLangSupport("go")

            val courseManager = CourseManager.getInstance()
            // Modules are cleared after the language switch and before the lesson id is looked up,
            // all within the same EDT block.
            courseManager.clearModules()

            val lesson = courseManager.findLessonById(lessonId)
            // An unknown lesson id only logs a warning, and nothing is thrown back to the caller.
            if (lesson != null) {
                LOG.debug("Opening lesson: ${lesson.name} (id=$lessonId)")
                // Opens the lesson in the resolved project and marks it as started from the
                // welcome screen.
                courseManager.openLesson(
                    project,
                    lesson,
                    LessonStartingWay.WELCOME_SCREEN,
                    true
                )
            } else {
                LOG.warn("Lesson not found: $lessonId")
            }
        }
    }

    companion object {
        private val LOG = Logger.getInstance(BackendGoFeaturesWelcomeScreenApi::class.java)
    }
}
