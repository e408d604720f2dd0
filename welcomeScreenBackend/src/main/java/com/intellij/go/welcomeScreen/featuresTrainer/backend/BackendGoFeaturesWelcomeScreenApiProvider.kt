/*
 * Registers the backend implementation of the features welcome screen remote API. Calls made
 * through this interface descriptor are then served by a new BackendGoFeaturesWelcomeScreenApi.
 */
package com.intellij.go.welcomeScreen.featuresTrainer.backend

import com.intellij.go.welcomeScreen.featuresTrainer.GoFeaturesWelcomeScreenApi
import com.intellij.platform.rpc.backend.RemoteApiProvider
import fleet.rpc.remoteApiDescriptor

internal class BackendGoFeaturesWelcomeScreenApiProvider : RemoteApiProvider {
    override fun RemoteApiProvider.Sink.remoteApis() {
        remoteApi(remoteApiDescriptor<GoFeaturesWelcomeScreenApi>()) {
            BackendGoFeaturesWelcomeScreenApi()
        }
    }
}
