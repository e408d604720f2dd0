// Stand-in for the IDE platform's tool windows and frame; not the real implementation.
package com.intellij.openapi.wm

import com.intellij.ide.plugins.PluginDescriptorLoader
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.ex.ToolWindowManagerListener
import com.intellij.ui.content.ContentManager
import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JPanel

enum class ToolWindowAnchor { TOP, LEFT, BOTTOM, RIGHT }

interface ToolWindowFactory {
  fun createToolWindowContent(project: Project, toolWindow: ToolWindow)
}

/** A tool window whose contents its factory creates on first use; showing it is announced on [ToolWindowManagerListener.TOPIC]. */
class ToolWindow internal constructor(val id: String, val project: Project, val anchor: ToolWindowAnchor, private val factory: () -> ToolWindowFactory?) {
  val disposable: Disposable = Disposer.newDisposable("tool window $id").also { Disposer.register(project, it) }
  private val manager = ContentManager().also { Disposer.register(disposable, it) }
  private var initialized = false

  /** Shows the selected content's component. */
  val component: JComponent = JPanel(BorderLayout())

  var isVisible: Boolean = false
    private set

  val isActive: Boolean get() = ToolWindowManager.getInstance(project).activeToolWindowId == id

  val contentManager: ContentManager
    get() {
      if (!initialized) {
        initialized = true
        manager.onChange = {
          component.removeAll()
          manager.selectedContent?.component?.let { component.add(it, BorderLayout.CENTER) }
          component.revalidate()
          component.repaint()
        }
        factory()?.createToolWindowContent(project, this)
      }
      return manager
    }

  fun show(runnable: Runnable? = null) {
    contentManager
    if (!isVisible) {
      isVisible = true
      project.messageBus.syncPublisher(ToolWindowManagerListener.TOPIC).toolWindowShown(this)
    }
    project.messageBus.syncPublisher(ToolWindowManagerListener.TOPIC).stateChanged(ToolWindowManager.getInstance(project))
    runnable?.run()
  }

  fun hide(runnable: Runnable? = null) {
    isVisible = false
    ToolWindowManager.getInstance(project).let { if (it.activeToolWindowId == id) it.activeToolWindowId = null }
    project.messageBus.syncPublisher(ToolWindowManagerListener.TOPIC).stateChanged(ToolWindowManager.getInstance(project))
    runnable?.run()
  }

  /** Shows the window, makes it the active one, then runs [runnable] on the Swing thread. */
  fun activate(runnable: Runnable?) = activate(runnable, true)

  /**
   * Ignores autoFocus and forced, while the IDE uses autoFocus to decide whether the window takes
   * keyboard focus.
   */
  fun activate(runnable: Runnable?, autoFocus: Boolean, forced: Boolean = true) {
    ToolWindowManager.getInstance(project).activeToolWindowId = id
    show()
    runnable?.let { ApplicationManager.getApplication().invokeLater(it) }
  }

  override fun toString() = "ToolWindow($id)"
}

/** The project's tool windows: those plugin.xml declares and those the host registers. */
class ToolWindowManager(private val project: Project) {
  private val toolWindows = LinkedHashMap<String, ToolWindow>()

  @Volatile
  var activeToolWindowId: String? = null
    internal set

  init {
    // Registers every declared window without asking its factory whether it should be available,
    // as the IDE does.
    for (declared in PluginDescriptorLoader.extensions("com.intellij.toolWindow")) {
      val attributes = declared.attributes
      val factory = { PluginDescriptorLoader.instantiate(declared.implementation, project) as ToolWindowFactory }
      val anchor = attributes["anchor"]?.let { ToolWindowAnchor.valueOf(it.uppercase()) } ?: ToolWindowAnchor.LEFT
      toolWindows[attributes.getValue("id")] = ToolWindow(attributes.getValue("id"), project, anchor, factory)
    }
  }

  val toolWindowIds: Array<String> get() = synchronized(toolWindows) { toolWindows.keys.toTypedArray() }

  fun getToolWindow(id: String?): ToolWindow? = synchronized(toolWindows) { toolWindows[id] }

  fun registerToolWindow(id: String, anchor: ToolWindowAnchor = ToolWindowAnchor.LEFT, factory: ToolWindowFactory? = null): ToolWindow {
    val toolWindow = synchronized(toolWindows) { toolWindows.getOrPut(id) { ToolWindow(id, project, anchor) { factory } } }
    project.messageBus.syncPublisher(ToolWindowManagerListener.TOPIC).toolWindowsRegistered(listOf(id), this)
    return toolWindow
  }

  fun invokeLater(runnable: Runnable) = ApplicationManager.getApplication().invokeLater(runnable)

  companion object {
    @JvmStatic fun getInstance(project: Project): ToolWindowManager = project.service()
  }
}
