// Stand-in for the IDE platform's RPC descriptors; not the real implementation.
package fleet.rpc

import kotlin.reflect.KClass

data class RemoteApiDescriptor<T : Any>(val api: KClass<T>)

inline fun <reified T : Any> remoteApiDescriptor(): RemoteApiDescriptor<T> = RemoteApiDescriptor(T::class)
