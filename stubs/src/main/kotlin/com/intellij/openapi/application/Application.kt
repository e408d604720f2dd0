// Stand-in for the IDE platform's application and threading; not the real implementation.
package com.intellij.openapi.application

import com.intellij.ide.plugins.PluginDescriptorLoader
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import javax.swing.SwingUtilities
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers

class Application internal constructor() : ComponentManager() {
  private val extensionInstances = HashMap<String, List<Any>>()

  val isDispatchThread: Boolean get() = SwingUtilities.isEventDispatchThread()

  fun invokeLater(runnable: Runnable) = SwingUtilities.invokeLater(runnable)

  fun invokeAndWait(runnable: Runnable) = if (isDispatchThread) runnable.run() else SwingUtilities.invokeAndWait(runnable)

  /** The instances of the extensions that plugin.xml declares under [extensionName], created once. */
  fun extensions(extensionName: String): List<Any> = synchronized(extensionInstances) {
    extensionInstances.getOrPut(extensionName) {
      PluginDescriptorLoader.extensions(extensionName).map { PluginDescriptorLoader.instantiate(it.implementation, this) }
    }
  }

  override fun toString() = "Application"
}

object ApplicationManager {
  private var application: Application? = null

  @JvmStatic
  fun getApplication(): Application = synchronized(this) { application ?: Application().also { application = it } }

  /** Ends the running application (what an IDE restart does); the next [getApplication] starts a fresh one. */
  @JvmStatic
  fun disposeApplication() {
    val app = synchronized(this) { application.also { application = null } } ?: return
    Disposer.dispose(app)
  }
}

/** The Swing event dispatch thread. */
@Suppress("UnusedReceiverParameter")
val Dispatchers.EDT: CoroutineContext get() = Dispatchers.Main

/** Read actions need no lock here: the stand-in has no write actions. */
fun <T> runReadActionBlocking(action: () -> T): T = action()

/**
 * Runs at once and ignores the project; the platform's version waits until indexing ends and runs
 * under a read lock.
 */
suspend fun <T> smartReadAction(@Suppress("UNUSED_PARAMETER") project: Project, action: () -> T): T = action()
