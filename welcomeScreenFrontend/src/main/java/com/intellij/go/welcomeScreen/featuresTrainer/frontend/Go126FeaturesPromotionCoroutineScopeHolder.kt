/*
 * Exposes the coroutine scope of a service that holds the banner's work, and forwards a banner
 * button click to the provider.
 */
package com.intellij.go.welcomeScreen.featuresTrainer.frontend

import com.intellij.go.common.frontend.welcomeScreen.rightTab.GoWelcomeRightTabBannerProviderBase
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope

/** Runs the banner's work in the application's lifetime, so it outlives the banner's composition. */
@Service
internal class Go126FeaturesPromotionCoroutineScopeHolder(private val coroutineScope: CoroutineScope) {
  companion object {
    /**
     * The service is looked up on every read, so reading it needs a running application.
     */
    val scope: CoroutineScope get() = service<Go126FeaturesPromotionCoroutineScopeHolder>().coroutineScope
  }
}

/**
 * Suspends until the provider's onClick finishes.
 */
internal suspend fun onBannerButtonClick(provider: GoWelcomeRightTabBannerProviderBase, project: Project) = provider.onClick(project)
