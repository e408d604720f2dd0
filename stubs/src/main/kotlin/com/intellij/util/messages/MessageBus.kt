// Stand-in for the IDE platform's message bus; not the real implementation.
package com.intellij.util.messages

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

class Topic<L : Any>(val displayName: String, val listenerClass: Class<L>, val broadcastDirection: BroadcastDirection = BroadcastDirection.TO_CHILDREN) {
  constructor(listenerClass: Class<L>, direction: BroadcastDirection) : this(listenerClass.simpleName, listenerClass, direction)

  enum class BroadcastDirection { TO_CHILDREN, TO_DIRECT_CHILDREN, NONE, TO_PARENT }

  annotation class ProjectLevel
  annotation class AppLevel

  override fun toString() = displayName

  companion object {
    @JvmStatic fun <L : Any> create(displayName: String, listenerClass: Class<L>) = Topic(displayName, listenerClass)

    /** The topic a listener interface declares as a static field or in its companion (used for plugin.xml listeners). */
    fun of(listenerClass: Class<*>): Topic<*> {
      val statics = listenerClass.fields.map { it.get(null) }
      val inCompanion = listenerClass.declaredClasses.filter { it.simpleName == "Companion" }.flatMap { companion ->
        val instance = listenerClass.getField("Companion").get(null)
        companion.methods.filter { it.parameterCount == 0 && it.returnType == Topic::class.java }.map { it.invoke(instance) }
      }
      return (statics + inCompanion).filterIsInstance<Topic<*>>().firstOrNull { it.listenerClass == listenerClass }
             ?: error("No topic declared by $listenerClass")
    }
  }
}

class MessageBus : Disposable {
  private val connections = CopyOnWriteArrayList<MessageBusConnection>()

  fun connect(): MessageBusConnection = MessageBusConnection(this).also { connections += it }

  fun connect(parentDisposable: Disposable): MessageBusConnection = connect().also { Disposer.register(parentDisposable, it) }

  fun simpleConnect(): MessageBusConnection = connect()

  internal fun remove(connection: MessageBusConnection) { connections -= connection }

  /** A publisher that calls every listener subscribed to [topic] now, in subscription order. */
  @Suppress("UNCHECKED_CAST")
  fun <L : Any> syncPublisher(topic: Topic<L>): L =
    Proxy.newProxyInstance(topic.listenerClass.classLoader, arrayOf(topic.listenerClass)) { proxy, method, args ->
      when (method.name) {
        "toString" -> "publisher($topic)"
        "hashCode" -> System.identityHashCode(proxy)
        "equals" -> proxy === args?.get(0)
        else -> {
          // Only this one bus's connections are searched, and the topic's broadcast direction is
          // never read, so nothing reaches parent or child buses as it would on the platform's
          // bus. A new proxy is also built on every syncPublisher call instead of one being kept
          // per topic.
          for (listener in connections.flatMap { it.listenersOf(topic) }) {
            try {
              method.invoke(listener, *(args ?: emptyArray()))
            }
            catch (e: InvocationTargetException) {
              throw e.targetException
            }
          }
          null
        }
      }
    } as L

  override fun dispose() = connections.clear()
}

class MessageBusConnection internal constructor(private val bus: MessageBus) : Disposable {
  private val subscriptions = CopyOnWriteArrayList<Pair<Topic<*>, Any>>()

  fun <L : Any> subscribe(topic: Topic<L>, handler: L) {
    subscriptions += topic to handler
  }

  internal fun listenersOf(topic: Topic<*>): List<Any> = subscriptions.filter { it.first === topic }.map { it.second }

  fun disconnect() = Disposer.dispose(this)

  override fun dispose() = bus.remove(this)
}
