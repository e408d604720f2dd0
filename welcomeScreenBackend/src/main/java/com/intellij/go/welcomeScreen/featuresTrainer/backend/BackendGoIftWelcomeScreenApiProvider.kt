/*
 * Registers BackendGoIftWelcomeScreenApi as the backend side of GoIftWelcomeScreenApi. Remote
 * calls through that descriptor reach the instance built by the factory lambda.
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
