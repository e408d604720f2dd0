// Stand-in for the IDE platform's backend RPC registry; not the real implementation.
package com.intellij.platform.rpc.backend

import com.intellij.openapi.components.service
import com.intellij.openapi.extensions.ExtensionPointName
import fleet.rpc.RemoteApiDescriptor

interface RemoteApiProvider {
  fun Sink.remoteApis()

  interface Sink {
    fun <T : Any> remoteApi(descriptor: RemoteApiDescriptor<T>, implementation: () -> T)
  }
}

/** The host's RPC registry: implementations by descriptor, from the providers in plugin.xml. */
class RemoteApis {
  private val implementations = HashMap<RemoteApiDescriptor<*>, Any>()

  init {
    val sink = object : RemoteApiProvider.Sink {
      override fun <T : Any> remoteApi(descriptor: RemoteApiDescriptor<T>, implementation: () -> T) {
        implementations[descriptor] = implementation()
      }
    }
    val providers = ExtensionPointName<RemoteApiProvider>("com.intellij.platform.rpc.backend.remoteApiProvider").extensionList
    providers.forEach { with(it) { sink.remoteApis() } }
  }

  fun <T : Any> get(descriptor: RemoteApiDescriptor<T>): T =
    descriptor.api.java.cast(implementations[descriptor] ?: error("No provider for ${descriptor.api.simpleName}"))

  companion object {
    @JvmStatic fun getInstance(): RemoteApis = service()
  }
}
