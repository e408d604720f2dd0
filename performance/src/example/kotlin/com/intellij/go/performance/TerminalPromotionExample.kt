/*
 * Runs the IDE through a scripted scenario and prints what promotion balloons appear after
 * terminal commands. terminalPromotionExample writes a two-file Go module into a temporary
 * directory and runs one session with four build commands, saving a screenshot. It then runs one
 * session for each of four other commands without a screenshot, and finally deletes the directory.
 * Each session opens the project, creates one terminal tab before the Terminal tool window is
 * shown and one after, and types the commands. After each command it reads the balloon's labels
 * and buttons, clicks the first button, and reports the state of the Go Optimization tool window.
 * SwingUtilities.invokeAndWait with an empty block is used throughout to let queued UI work finish
 * before the next step looks at components.
 */
package com.intellij.go.performance

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.wm.WindowManager
import com.intellij.terminal.frontend.toolwindow.TerminalToolWindowTab
import com.intellij.terminal.frontend.toolwindow.TerminalToolWindowTabsManager
import com.intellij.ui.ComponentUtil
import com.intellij.ui.components.JBList
import java.awt.image.BufferedImage
import java.nio.file.Files
import java.nio.file.Path
import javax.imageio.ImageIO
import javax.swing.AbstractButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.SwingUtilities
import kotlin.io.path.writeText
import kotlinx.coroutines.runBlocking

/** Types commands into terminal tabs of a stand-in project, as a user would, and reports the promotion balloons. */
fun terminalPromotionExample(outDir: Path) {
  // The directory is created anew on every call, so repeated runs do not share files.
  val dir = Files.createTempDirectory("terminal-example")
  dir.resolve("go.mod").writeText("module example.com/demo\n\ngo 1.19\n")
  dir.resolve("main.go").writeText("package main\n\nfunc main() { p := new(int); println(p) }\n")

  // The third and fourth commands are the same; by the even/odd rule below the third goes to the
  // late tab and the fourth to the early tab.
  session(dir, listOf("go run -gcflags=-m .", "go build ./...", "go build -gcflags=-m ./...", "go build -gcflags=-m ./..."), outDir)
  // Each of these commands gets a session of its own, so each is typed as index 0 into the late
  // tab, and no screenshot is written.
  for (command in listOf("mypprof", "go tool pprof cpu.out", "./bin/pprof x", "go test -cpuprofile=c.out")) session(dir, listOf(command), null)
  dir.toFile().deleteRecursively()
}

/** One IDE session: a tab opened before the Terminal window is shown, another after; each command typed in turn. */
private fun session(dir: Path, commands: List<String>, outDir: Path?) {
  val project = ProjectManager.getInstance().loadAndOpenProject(dir.toString())
  val frame = WindowManager.getInstance().getFrame(project)!!
  // The frame is made visible on the event thread before any tab exists, so the balloons have a
  // shown window to attach to.
  SwingUtilities.invokeAndWait { frame.isVisible = true }
  val tabs = TerminalToolWindowTabsManager.getInstance(project)
  val earlyTab = tabs.createTab("opened before")
  ToolWindowManager.getInstance(project).getToolWindow("Terminal")!!.show()
  // Flushes the event queue so showing the tool window completes before the second tab is created.
  SwingUtilities.invokeAndWait {}
  val lateTab = tabs.createTab("opened after")
  commands.forEachIndexed { i, command ->
    val tab = if (i % 2 == 0) lateTab else earlyTab
    // The command is sent only after the tab's shell integration reports command execution
    // listeners, so that those listeners see the command.
    awaitListeners(tab)
    tab.view.sendCommand(command)
    SwingUtilities.invokeAndWait {}
    // A balloon is recognised only by a component name starting with "GotItTooltip:"; the first
    // one found in the frame's root pane is used.
    val balloon = ComponentUtil.findComponentsOfType(frame.rootPane, JComponent::class.java).firstOrNull { it.name?.startsWith("GotItTooltip:") == true }
    // Prints the miss and returns from this lambda only, so the loop goes on with the next
    // command.
    if (balloon == null) return@forEachIndexed println("'$command' in tab '${tab.content.displayName}': no balloon")
    // Removes anything between angle brackets, so HTML labels print as plain text.
    val texts = ComponentUtil.findComponentsOfType(balloon, JLabel::class.java).map { it.text.replace(Regex("<[^>]+>"), "") }
    val buttons = ComponentUtil.findComponentsOfType(balloon, AbstractButton::class.java)
    println("'$command' in tab '${tab.content.displayName}': balloon ${balloon.name!!.removePrefix("GotItTooltip:")} at ${balloon.location} $texts ${buttons.map { it.text }}")
    // Every balloon in a session is painted to the same file name, so the file ends up holding the
    // last one.
    if (outDir != null) render(frame.rootPane, outDir.resolve("terminal-promotion.png"))
    // Clicking the first button is what the following report on the Go Optimization window
    // reflects.
    SwingUtilities.invokeAndWait { buttons.first().doClick() }
    println("  pressed ${buttons.first().text}: ${selectedTool(project)}")
  }
  // The project is closed and disposed before the application is disposed.
  ProjectManager.getInstance().closeAndDispose(project)
  ApplicationManager.disposeApplication()
}

/**
 * runBlocking is used only to await the deferred shell integration; the loop then polls every 10
 * ms until listeners are registered.
 */
private fun awaitListeners(tab: TerminalToolWindowTab) = runBlocking {
  SwingUtilities.invokeAndWait {}
  while (!tab.view.shellIntegrationDeferred.await().hasCommandExecutionListeners) Thread.sleep(10)
}

private fun selectedTool(project: Project): String {
  val toolWindow = ToolWindowManager.getInstance(project).getToolWindow("Go Optimization")!!
  // Takes the first JBList inside the first content of the Go Optimization window; the report
  // gives its selected index and value.
  val list = ComponentUtil.findComponentsOfType(toolWindow.contentManager.contents.first().component, JBList::class.java).first()
  return "Go Optimization visible=${toolWindow.isVisible}, selected tool ${list.selectedIndex} (${list.selectedValue})"
}

/**
 * Painting and writing run on the event thread; the image has the component's current size and the
 * PNG's parent directories are created if missing.
 */
private fun render(component: JComponent, file: Path) = SwingUtilities.invokeAndWait {
  val image = BufferedImage(component.width, component.height, BufferedImage.TYPE_INT_RGB)
  component.paint(image.createGraphics())
  Files.createDirectories(file.parent)
  ImageIO.write(image, "png", file.toFile())
  println("  frame with the balloon painted to $file")
}
