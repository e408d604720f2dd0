/*
 * Registers the backend for Go126FeaturesWelcomeScreenApi with the RPC layer. Calls on that
 * descriptor are served by the BackendGo126FeaturesWelcomeScreenApi built in the lambda.
 */
package com.intellij.go.welcomeScreen.featuresTrainer.backend

import com.intellij.go.welcomeScreen.featuresTrainer.Go126FeaturesWelcomeScreenApi
import com.intellij.platform.rpc.backend.RemoteApiProvider
import fleet.rpc.remoteApiDescriptor

internal class BackendGo126FeaturesWelcomeScreenApiProvider : RemoteApiProvider {
  override fun RemoteApiProvider.Sink.remoteApis() {
    remoteApi(remoteApiDescriptor<Go126FeaturesWelcomeScreenApi>()) {
      BackendGo126FeaturesWelcomeScreenApi()
    }
  }
}
