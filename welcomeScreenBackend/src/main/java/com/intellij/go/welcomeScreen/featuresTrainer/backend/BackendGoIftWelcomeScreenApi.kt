/*
 * Answers the Go IFT welcome screen's remote calls. Availability depends on the latest Go SDK
 * version, and a click is handed to handleClick on the EDT for the project resolved from its id.
 */
package com.intellij.go.welcomeScreen.featuresTrainer.backend

import com.selradex.sdk.GoSdkVersion
import com.selradex.sdk.download.getLatestGoSdkVersion
import com.intellij.go.welcomeScreen.featuresTrainer.GoIftWelcomeScreenApi
import com.intellij.openapi.application.EDT
import com.intellij.openapi.util.registry.Registry
import com.intellij.platform.project.ProjectId
import com.intellij.platform.project.findProject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Backend implementation of GoIftWelcomeScreenApi.
 * Runs on the backend and has access to Project context.
 */
internal class BackendGoIftWelcomeScreenApi : GoIftWelcomeScreenApi {
    override suspend fun isAvailable(projectId: ProjectId): Boolean {
        val project = projectId.findProject()
        val includeRC = Registry.`is`("go.show.promotion.banner.for.rc.version")
        // A null lookup result means the entry is unavailable.
        val version = getLatestGoSdkVersion(project, includeRC) ?: return false

        // Only an exact match with GO_1_25 returns true, so any other version, older or newer,
        // returns false.
        return version == GoSdkVersion.GO_1_25
    }

    override suspend fun onClick(projectId: ProjectId) {
        val project = projectId.findProject()
        // handleClick runs on the EDT and receives the project resolved from the id.
        withContext(Dispatchers.EDT) {
            handleClick(project)
        }
    }
}
