/*
 * Waits for the terminal tool window to be shown, then attaches a command-finished listener to
 * each terminal tab, both the ones already open and the ones added later. When a finished command
 * matches the subclass's rule, a got-it tooltip is shown next to the Go Optimization stripe
 * button. Control runs from toolWindowShown to setupForProject (once per listener instance), then
 * setupCommandListenerForTab per tab, then shouldShowPromotion, then showPromotion on the UI
 * thread. The tooltip's open button shows that tool window and selects the subclass's toolIndex
 * row. Subclasses supply the matcher, the texts, the tooltip id and the index.
 */
package com.selradex.terminal.listeners

import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.impl.ActionButton
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.Balloon
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowAnchor
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.wm.WindowManager
import com.intellij.openapi.wm.ex.ToolWindowManagerListener
import com.intellij.terminal.frontend.toolwindow.TerminalTabsManagerListener
import com.intellij.terminal.frontend.toolwindow.TerminalToolWindowTab
import com.intellij.terminal.frontend.toolwindow.TerminalToolWindowTabsManager
import com.intellij.toolWindow.ToolWindowToolbar
import com.intellij.ui.ComponentUtil
import com.intellij.ui.GotItTooltip
import com.intellij.ui.components.JBList
import com.intellij.util.asDisposable
import java.awt.Component
import java.awt.Point
import javax.swing.JComponent
import kotlinx.coroutines.launch
import org.jetbrains.plugins.terminal.view.shellIntegration.TerminalCommandExecutionListener
import org.jetbrains.plugins.terminal.view.shellIntegration.TerminalCommandFinishedEvent

abstract class GoOptimizationToolsTerminalListener : ToolWindowManagerListener {
  /**
   * Set once the subscriptions exist and never reset, so later terminal shows on this instance do
   * nothing.
   */
  private var initialized = false

  protected abstract val tooltipId: String
  protected open val promotionHeader: String? = null
  protected abstract val promotionText: String
  protected abstract val openLabel: String
  protected abstract val skipLabel: String
  protected abstract val toolIndex: Int

  /**
   * Receives the executed command text, which may be null.
   */
  internal abstract fun shouldShowPromotion(command: String?): Boolean

  override fun toolWindowShown(toolWindow: ToolWindow) {
    if (toolWindow.id != TERMINAL_TOOL_WINDOW_ID) return

    val project = toolWindow.project
    setupForProject(project, toolWindow)
  }

  /**
   * The lock makes the check and set of initialized atomic, so two concurrent calls cannot both
   * subscribe.
   */
  @Synchronized
  private fun setupForProject(project: Project, toolWindow: ToolWindow) {
    if (initialized) return
    val tabsManager = TerminalToolWindowTabsManager.getInstance(project)

    // The connection is tied to the tool window's disposable, so it ends with the window; it
    // covers tabs created from now on.
    project.messageBus.connect(toolWindow.disposable).subscribe(TerminalTabsManagerListener.TOPIC, object : TerminalTabsManagerListener {
      override fun tabAdded(tab: TerminalToolWindowTab) {
        setupCommandListenerForTab(project, tab)
      }
    })

    // Tabs that existed before the subscription are handled here, deferred to the UI thread.
    ApplicationManager.getApplication().invokeLater {
      tabsManager.tabs.forEach { tab ->
        setupCommandListenerForTab(project, tab)
      }
    }

    initialized = true
  }

  private fun setupCommandListenerForTab(project: Project, tab: TerminalToolWindowTab) {
    val view = tab.view
    val viewScope = view.coroutineScope

    // Shell integration becomes available asynchronously, so it is awaited inside the view's own
    // scope; if that scope ends first, no listener is added.
    viewScope.launch {
      val shellIntegration = view.shellIntegrationDeferred.await()
      // The listener's lifetime is bound to the view scope, so it goes away with the tab's view.
      shellIntegration.addCommandExecutionListener(viewScope.asDisposable(), object : TerminalCommandExecutionListener {
        override fun commandFinished(event: TerminalCommandFinishedEvent) {
          val command = event.commandBlock.executedCommand

          if (!shouldShowPromotion(command)) {
            return
          }

          // Tooltip work touches Swing, so it runs on the UI thread; the project may be disposed
          // by the time this runs.
          ApplicationManager.getApplication().invokeLater {
            if (project.isDisposed) {
              return@invokeLater
            }
            showPromotion(project, tab)
          }
        }
      })
    }
  }

  private fun showPromotion(project: Project, tab: TerminalToolWindowTab) {
    // Without the stripe button there is nothing to anchor the tooltip to, so nothing is shown.
    val button = findGoOptimizationButton(project) ?: return

    val tooltip = GotItTooltip(
      tooltipId,
      promotionText,
      tab.content
    )

    // A tooltip that is not allowed to show, for instance because its id was already marked as
    // seen, is disposed at once.
    if (!tooltip.canShow()) {
      Disposer.dispose(tooltip)
      return
    }

    // Any disposal, whichever button closes it, calls gotIt, recording the id as seen for later
    // canShow checks.
    Disposer.register(tooltip, Disposable {
      tooltip.gotIt()
    })

    // The header is optional; the pprof subclass leaves it null.
    promotionHeader?.let {
      tooltip.withHeader(it)
    }
    tooltip.withButtonLabel(openLabel)
      .withSecondaryButton(skipLabel)
      .withGotItButtonAction {
        // If the Go Optimization tool window is not registered, the open button does nothing.
        val toolWindow = ToolWindowManager.getInstance(project).getToolWindow(GO_OPTIMIZATION_TOOL_WINDOW_ID) ?: return@withGotItButtonAction
        toolWindow.show()
        selectTool(toolWindow)
      }
      .withPosition(Balloon.Position.atRight)
      .show(button, ::promotionPoint)
  }

  private fun selectTool(toolWindow: ToolWindow) {
    // Expects the first content to hold a JBList whose rows correspond to tool indices; if either
    // is absent, nothing is selected.
    val content = toolWindow.contentManager.contents.firstOrNull() ?: return
    val list = ComponentUtil.findComponentsOfType(content.component, JBList::class.java).firstOrNull() ?: return
    // An index outside the list is ignored; with 3 rows, index 3 leaves the selection unchanged.
    if (0 <= toolIndex && toolIndex < list.model.size) {
      list.selectedIndex = toolIndex
    }
  }

  private fun findGoOptimizationButton(project: Project): JComponent? {
    // Searches the left-anchored stripe toolbars of the project frame for an action button whose
    // accessible name equals the tool window id.
    val frame = WindowManager.getInstance().getFrame(project) ?: return null
    val rootPane = frame.rootPane ?: return null

    for (toolbar in ComponentUtil.findComponentsOfType(rootPane, ToolWindowToolbar::class.java)) {
      if (toolbar.anchor != ToolWindowAnchor.LEFT) continue
      for (button in ComponentUtil.findComponentsOfType(toolbar, ActionButton::class.java)) {
        if (button.accessibleContext.accessibleName == GO_OPTIMIZATION_TOOL_WINDOW_ID) {
          return button
        }
      }
    }
    return null
  }

  private fun promotionPoint(comp: Component, balloon: Balloon): Point {
    // Right edge at mid-height; a 40×30 button gives (40, 15), matching the right-side balloon
    // position.
    return Point(comp.width, comp.height / 2)
  }
}

/**
 * Compared with ToolWindow.id to pick out the terminal.
 */
internal const val TERMINAL_TOOL_WINDOW_ID = "Terminal"

/**
 * Used both to look up the tool window and to match the stripe button's accessible name.
 */
internal const val GO_OPTIMIZATION_TOOL_WINDOW_ID = "Go Optimization"
