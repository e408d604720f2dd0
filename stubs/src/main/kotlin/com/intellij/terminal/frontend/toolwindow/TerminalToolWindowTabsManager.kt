// Stand-in for the IDE platform's terminal tool window; not the real implementation.
package com.intellij.terminal.frontend.toolwindow

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.ui.content.Content
import com.intellij.ui.content.ContentFactory
import com.intellij.util.messages.Topic
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.jetbrains.plugins.terminal.view.TerminalView

class TerminalToolWindowTab(val view: TerminalView, val content: Content)

interface TerminalTabsManagerListener {
  fun tabAdded(tab: TerminalToolWindowTab) {}

  companion object {
    @JvmField val TOPIC = Topic("terminal tabs", TerminalTabsManagerListener::class.java)
  }
}

/** The `Terminal` tool window; its tabs are opened through [TerminalToolWindowTabsManager]. */
class TerminalToolWindowFactory : ToolWindowFactory {
  /**
   * The body is empty, so the tool window starts with no tabs until createTab runs, whereas the
   * IDE's terminal opens a first session on its own.
   */
  override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {}
}

/** The tabs of the project's `Terminal` tool window. */
class TerminalToolWindowTabsManager(private val project: Project, private val scope: CoroutineScope) {
  private val toolWindow = ToolWindowManager.getInstance(project).getToolWindow("Terminal")!!
  private val openTabs = CopyOnWriteArrayList<TerminalToolWindowTab>()

  val tabs: List<TerminalToolWindowTab> get() = openTabs.toList()

  /** Opens a tab in the project's folder; announced on [TerminalTabsManagerListener.TOPIC]. Closing its content ends its session. */
  fun createTab(name: String = "Local"): TerminalToolWindowTab {
    val viewScope = CoroutineScope(scope.coroutineContext + SupervisorJob(scope.coroutineContext[kotlinx.coroutines.Job]))
    val view = TerminalView(viewScope, project.basePath)
    val content = ContentFactory.getInstance().createContent(view.component, name, false)
    val tab = TerminalToolWindowTab(view, content)
    Disposer.register(content) { openTabs -= tab; viewScope.cancel() }
    openTabs += tab
    toolWindow.contentManager.addContent(content)
    project.messageBus.syncPublisher(TerminalTabsManagerListener.TOPIC).tabAdded(tab)
    return tab
  }

  companion object {
    @JvmStatic fun getInstance(project: Project): TerminalToolWindowTabsManager = project.service()
  }
}
