// Stand-in for the IDE platform's service container; not the real implementation.
package com.intellij.openapi.components

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.util.messages.MessageBus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

@Retention(AnnotationRetention.RUNTIME)
annotation class Service(vararg val value: Level = []) {
  enum class Level { APP, PROJECT }
}

/**
 * Holds services, a message bus and a coroutine scope. A service is created on its first request through a
 * constructor that takes this manager, a [CoroutineScope], both or nothing.
 */
abstract class ComponentManager : UserDataHolderBase(), Disposable {
  val messageBus: MessageBus = MessageBus()
  val coroutineScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
  private val services = LinkedHashMap<Class<*>, Any>()

  @Volatile
  var isDisposed: Boolean = false
    private set

  @Suppress("UNCHECKED_CAST")
  fun <T : Any> getService(serviceClass: Class<T>): T = synchronized(services) {
    check(!isDisposed) { "$this is disposed" }
    // Any class is created on its first request, unlike the IDE, which only creates classes
    // declared as services in plugin.xml or marked with @Service.
    services[serviceClass] ?: createService(serviceClass).also { services[serviceClass] = it }
  } as T

  /** Creates an instance of [cls] through a constructor taking this manager, a child scope, both or nothing. */
  fun instantiate(cls: Class<*>): Any {
    val constructor = cls.declaredConstructors.firstOrNull { c ->
      c.parameterTypes.all { it.isInstance(this) || it == CoroutineScope::class.java }
    } ?: error("$cls has no constructor a service container can call")
    constructor.isAccessible = true
    val args = constructor.parameterTypes.map {
      if (it == CoroutineScope::class.java) CoroutineScope(coroutineScope.coroutineContext + SupervisorJob(coroutineScope.coroutineContext[kotlinx.coroutines.Job])) else this
    }
    return constructor.newInstance(*args.toTypedArray())
  }

  private fun createService(cls: Class<*>): Any = instantiate(cls).also { if (it is Disposable) Disposer.register(this, it) }

  override fun dispose() {
    isDisposed = true
    coroutineScope.cancel()
    messageBus.dispose()
  }
}

inline fun <reified T : Any> ComponentManager.service(): T = getService(T::class.java)

inline fun <reified T : Any> service(): T = ApplicationManager.getApplication().getService(T::class.java)
