/*
 * Registers the backend for GoIftWelcomeScreenApi with the RPC layer. Calls on that descriptor are
 * answered by the BackendGoIftWelcomeScreenApi made in the lambda.
 */
package com.intellij.go.welcomeScreen.featuresTrainer.backend

import com.intellij.go.welcomeScreen.featuresTrainer.GoIftWelcomeScreenApi
import com.intellij.platform.rpc.backend.RemoteApiProvider
import fleet.rpc.remoteApiDescriptor

internal class BackendGoIftWelcomeScreenApiProvider : RemoteApiProvider {
  override fun RemoteApiProvider.Sink.remoteApis() {
    remoteApi(remoteApiDescriptor<GoIftWelcomeScreenApi>()) {
      BackendGoIftWelcomeScreenApi()
    }
  }
}
