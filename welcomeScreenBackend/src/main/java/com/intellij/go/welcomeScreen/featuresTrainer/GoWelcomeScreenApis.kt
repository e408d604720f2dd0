/*
 * Suspend calls the welcome screen makes per ProjectId: the latest Go version and lesson opening,
 * and whether the training promotion shows plus its click.
 */
package com.intellij.go.welcomeScreen.featuresTrainer

import com.intellij.platform.project.ProjectId

interface GoFeaturesWelcomeScreenApi {
  suspend fun getLatestGoVersion(projectId: ProjectId): String?

  suspend fun openLesson(projectId: ProjectId, lessonId: String)
}

interface GoIftWelcomeScreenApi {
  suspend fun isAvailable(projectId: ProjectId): Boolean

  suspend fun onClick(projectId: ProjectId)
}
