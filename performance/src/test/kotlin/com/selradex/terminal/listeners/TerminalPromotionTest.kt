/*
 * Checks the two terminal listeners that offer a promotion balloon, first by which commands
 * trigger each one. It then types into a real terminal tab: the escape-analysis balloon appears
 * beside the Go Optimization button, opens the tool and does not return once used. The pprof
 * balloon also works for tabs created before the terminal was shown.
 */
package com.selradex.terminal.listeners

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.wm.WindowManager
import com.intellij.terminal.frontend.toolwindow.TerminalToolWindowTab
import com.intellij.terminal.frontend.toolwindow.TerminalToolWindowTabsManager
import com.intellij.ui.ComponentUtil
import com.intellij.ui.components.JBList
import java.nio.file.Path
import javax.swing.AbstractButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.SwingUtilities
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class TerminalPromotionTest {
  @TempDir
  lateinit var dir: Path

  @AfterEach
  fun tearDown() = ApplicationManager.disposeApplication()

  @Test
  fun `commands that trigger each promotion`() {
    val escape = GoEscapeAnalysisTerminalListener()
    // Escape promotion needs go build with -m inside gcflags, whether written with =, quoted with
    // other flags or behind an all= pattern.
    listOf("go build -gcflags=-m ./...", "go build -gcflags '-m -l' .", "go build -gcflags=all=-m .").forEach { assertTrue(escape.shouldShowPromotion(it), it) }
    // go run with -m, a build without gcflags, gcflags without -m and a null command give no
    // promotion.
    listOf("go run -gcflags=-m .", "go build ./...", "go build -gcflags=-N .", null).forEach { assertFalse(escape.shouldShowPromotion(it), it) }
    val pprof = GoPprofTerminalListener()
    // pprof triggers when it is a command word: alone, after a path, an environment assignment or
    // &&, and also for go test with -cpuprofile.
    listOf("go tool pprof cpu.out", "./bin/pprof x", "GOGC=off pprof -top x", "make && pprof x", "go test -cpuprofile=c.out").forEach { assertTrue(pprof.shouldShowPromotion(it), it) }
    // pprof inside a longer word or in a file name, go test without profile flags, and null do not
    // trigger.
    listOf("mypprof", "go test ./...", "ls pprof.go", null).forEach { assertFalse(pprof.shouldShowPromotion(it), it) }
  }

  @Test
  fun `escape analysis promotion shows once beside the button and opens the tool`() {
    val project = ProjectManager.getInstance().loadAndOpenProject(dir.toString())
    showTerminal(project)
    val tab = TerminalToolWindowTabsManager.getInstance(project).createTab()
    // A plain go build gives no balloon.
    assertNull(type(project, tab, "go build ./..."))

    val balloon = assertNotNull(type(project, tab, "go build -gcflags=-m ./..."))
    val texts = ComponentUtil.findComponentsOfType(balloon, JLabel::class.java).map { it.text }
    assertTrue(texts.any { "Escape analysis in the IDE" in it } && texts.any { "escape to the heap" in it }, texts.toString())
    val buttons = ComponentUtil.findComponentsOfType(balloon, AbstractButton::class.java)
    assertEquals(listOf("Open", "Skip"), buttons.map { it.text })
    // Finds the Go Optimization tool window button in the frame by its text.
    val button = ComponentUtil.findComponentsOfType(WindowManager.getInstance().getFrame(project)!!.rootPane, AbstractButton::class.java).first { it.text == "Go Optimization" }
    // The balloon's x is 8 pixels right of the button's right edge, measured in the balloon
    // parent's coordinates.
    assertEquals(SwingUtilities.convertPoint(button, button.width, 0, balloon.parent).x + 8, balloon.x, "at the button's right")

    // Clicking Open selects escape analysis, index 1 in the tools list.
    SwingUtilities.invokeAndWait { buttons[0].doClick() }
    assertEquals(1, selectedTool(project))
    // Once the balloon was used, the same command brings no balloon again.
    assertNull(type(project, tab, "go build -gcflags=-m ./..."), "never again once dismissed")
  }

  @Test
  fun `pprof promotion covers tabs opened before the terminal was shown`() {
    val project = ProjectManager.getInstance().loadAndOpenProject(dir.toString())
    // The tab is created before the terminal is shown, to check that listeners reach tabs that
    // already exist.
    val tab = TerminalToolWindowTabsManager.getInstance(project).createTab()
    showTerminal(project)
    assertNull(type(project, tab, "mypprof"))
    val balloon = assertNotNull(type(project, tab, "./bin/pprof x"))
    SwingUtilities.invokeAndWait { ComponentUtil.findComponentsOfType(balloon, AbstractButton::class.java).first().doClick() }
    // The pprof balloon's first button opens the tool with the pprof entry, index 0, selected.
    assertEquals(0, selectedTool(project))
  }

  private fun showTerminal(project: Project) {
    // The frame is made visible before the terminal tool window is shown.
    SwingUtilities.invokeAndWait { WindowManager.getInstance().getFrame(project)!!.isVisible = true }
    ToolWindowManager.getInstance(project).getToolWindow("Terminal")!!.show()
    // An empty invokeAndWait returns once the events queued before it on the EDT have run.
    SwingUtilities.invokeAndWait {}
  }

  /** Types [command] once the tab reports commands, and returns the balloon it brought up, if any. */
  private fun type(project: Project, tab: TerminalToolWindowTab, command: String): JComponent? {
    runBlocking {
      SwingUtilities.invokeAndWait {}
      // Polls until shell integration has command listeners before sending the command.
      while (!tab.view.shellIntegrationDeferred.await().hasCommandExecutionListeners) Thread.sleep(10)
    }
    tab.view.sendCommand(command)
    SwingUtilities.invokeAndWait {}
    // Balloons are found in the frame's layered pane by the name prefix GotItTooltip:.
    return ComponentUtil.findComponentsOfType(WindowManager.getInstance().getFrame(project)!!.layeredPane, JComponent::class.java)
      .firstOrNull { it.name?.startsWith("GotItTooltip:") == true }
  }

  private fun selectedTool(project: Project): Int {
    val toolWindow = ToolWindowManager.getInstance(project).getToolWindow("Go Optimization")!!
    assertTrue(toolWindow.isVisible)
    // Reads the selected index of the tools list in the tool window's first content.
    return ComponentUtil.findComponentsOfType(toolWindow.contentManager.contents.first().component, JBList::class.java).first().selectedIndex
  }
}
