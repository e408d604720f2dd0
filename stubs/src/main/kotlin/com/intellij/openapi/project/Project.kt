// Stand-in for the IDE platform's project model and the host's project opening; not the real implementation.
package com.intellij.openapi.project

import com.intellij.ide.plugins.PluginDescriptorLoader
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.components.service
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.util.messages.Topic
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking

class Project internal constructor(val name: String, val basePath: String?) : ComponentManager() {
  override fun toString() = "Project($name)"
}

fun Project.guessProjectDir(): VirtualFile? = basePath?.let { LocalFileSystem.getInstance().findFileByPath(it) }

class ProjectManager {
  private val projects = CopyOnWriteArrayList<Project>()

  val openProjects: Array<Project> get() = projects.toTypedArray()

  /**
   * Opens a project on [path] as the IDE does: subscribes the plugin.xml project listeners, registers the tool
   * windows, then runs the post-startup activities and waits for them. Call it off the Swing thread.
   */
  fun loadAndOpenProject(path: String): Project {
    val dir = Path.of(path).toAbsolutePath().normalize()
    val project = Project(dir.fileName.toString(), dir.toString().replace('\\', '/'))
    Disposer.register(ApplicationManager.getApplication(), project)
    projects += project
    for (listener in PluginDescriptorLoader.projectListeners) {
      val topic = Topic.of(Class.forName(listener.topic)) as Topic<Any>
      project.messageBus.connect(project).subscribe(topic, PluginDescriptorLoader.instantiate(listener.listenerClass, project))
    }
    ToolWindowManager.getInstance(project)
    // Blocks until every activity finishes, while the IDE runs them in the background after the
    // project opens.
    runBlocking { activities.forEach { it.execute(project) } }
    return project
  }

  /** Made once per application, as the IDE makes its extensions, and run for every project opened. */
  private val activities by lazy {
    PluginDescriptorLoader.extensions("com.intellij.postStartupActivity")
      .map { PluginDescriptorLoader.instantiate(it.implementation, ApplicationManager.getApplication()) as ProjectActivity }
  }

  fun closeAndDispose(project: Project): Boolean {
    projects -= project
    Disposer.dispose(project)
    // Always true here, while the IDE gives false when the project is not closed.
    return true
  }

  companion object {
    @JvmStatic fun getInstance(): ProjectManager = service()
  }
}
