/*
 * Holds the harness and the walkthrough for escape analysis. It writes a small Go module, opens it
 * as a project, fills in the Go Optimization tool window's run form, and reads back the tabs,
 * tree, console, detail pane and editor highlighters. EscapeSession keeps the project, its editor
 * and the tool window's content manager; run clicks Run and polls until a new tab with a results
 * tree appears. All Swing access goes through edt, and waitUntil polls a condition on that thread.
 * The walkthrough runs every step on one session, so later steps depend on the tabs left by
 * earlier ones.
 */
package com.intellij.go.performance

import com.intellij.go.performance.escapeAnalysis.DetailNodeData
import com.intellij.go.performance.escapeAnalysis.toolwindow.GoEscapeAnalysisLoadingPanel
import com.intellij.go.performance.escapeAnalysis.toolwindow.results.GoEscapeAnalysisConsoleView
import com.intellij.internal.statistic.eventLog.FeatureUsageLog
import com.intellij.notification.Notification
import com.intellij.notification.Notifications
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.ui.ColoredTreeCellRenderer
import com.intellij.ui.EditorNotifications
import com.intellij.ui.content.Content
import com.intellij.ui.treeStructure.Tree
import java.awt.Component
import java.awt.Container
import java.awt.event.MouseEvent
import java.awt.image.BufferedImage
import java.nio.file.Path
import javax.imageio.ImageIO
import javax.swing.*
import javax.swing.event.HyperlinkEvent
import javax.swing.tree.DefaultMutableTreeNode
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText

/** A Go package with a heap escape, moved-to-heap variables, a leaking parameter and inlinable functions. */
internal fun writeDemoPackage(dir: Path, source: String = DEMO_GO): Path = dir.createDirectories().also {
  // The module path takes the directory's last name, so `demo/` becomes `example.com/demo` and
  // `broken/` a separate module.
  it.resolve("go.mod").writeText("module example.com/${it.fileName}\n\ngo 1.19\n")
  it.resolve("main.go").writeText(source)
}

private val DEMO_GO = """
package main

import "fmt"

type Point struct{ X, Y int }

func newPoint(x, y int) *Point {
	p := Point{X: x, Y: y}
	return &p
}

var kept []*int

func keep(v *int) {
	kept = append(kept, v)
}

func add(a, b int) int { return a + b }

func (p *Point) Scale(k int) *Point {
	return &Point{p.X * k, p.Y * k}
}

func main() {
	p := newPoint(1, 2)
	n := add(3, 4)
	keep(&n)
	fmt.Println(p.Scale(2), n, add(n, 1))
}
""".trimStart()

/** A project opened on [dir] with main.go in an editor and the `Go Optimization` tool window's run form at hand. */
internal class EscapeSession(dir: Path) {
  val project = ProjectManager.getInstance().loadAndOpenProject(dir.toString())
  val notifications = mutableListOf<Notification>()
  // single() fails if opening main.go yields anything but exactly one editor, and the cast fails
  // if that editor is not a text editor.
  val editor = edt { FileEditorManager.getInstance(project).openFile(LocalFileSystem.getInstance().findFileByNioFile(dir.resolve("main.go"))!!).single() as TextEditor }
  val contents = edt { ToolWindowManager.getInstance(project).getToolWindow("Go Optimization")!!.contentManager }
  // Sets the selected index of the first tab's only list to 1 before the text fields are read by
  // position. These initializers depend on each other, so their order matters.
  private val tools = edt { contents.contents.first().component!!.also { it.all<JList<*>>().single().selectedIndex = 1 } }
  // Fields are taken by position in depth-first component order: the first is the package
  // directory, the second the environment.
  val dirField = tools.all<JTextField>()[0]
  private val envField = tools.all<JTextField>()[1]

  init {
    // Collects every notification published on the project's bus; the failure steps count them and
    // print them later.
    project.messageBus.connect().subscribe(Notifications.TOPIC, object : Notifications {
      override fun notify(notification: Notification) { notifications += notification }
    })
  }

  // Cuts each name at its first ` (`, so a name of the form `a (b)` is reported as `a`.
  fun tabNames() = edt { contents.contents.map { it.displayName!!.substringBefore(" (") } }
  fun loadingTab() = edt { contents.contents.firstOrNull { it.component is GoEscapeAnalysisLoadingPanel } }
  fun highlighters() = edt { editor.editor.markupModel.allHighlighters.toList() }

  /** Fills in the run form and clicks Run; with [wait], waits for the new results tab. */
  fun run(pkg: Path, env: String = "", wait: Boolean = true): Content? {
    // A snapshot of the current tabs; any tab missing from it was created by this run.
    val before = edt { contents.contents.toSet() }
    edt { dirField.text = pkg.toString(); envField.text = env; tools.all<AbstractButton>().single().doClick() }
    if (!wait) return null
    // Done only when no loading panel is left and some new tab carries a results tree.
    waitUntil("results of $pkg") { loadingTab() == null && contents.contents.any { it !in before && it.tree() != null } }
    // Returns the first new tab in content order. With wait set to false, null is returned and the
    // caller polls for itself.
    return edt { contents.contents.first { it !in before } }
  }

  /** Where the selected editor's caret is, as file:line:column. */
  fun caret() = edt {
    val e = FileEditorManager.getInstance(project).selectedTextEditor!!
    // Line and column are both 1-based: offset 10 on a line starting at offset 5 prints column 6.
    val line = e.document.getLineNumber(e.caretModel.offset)
    "${FileDocumentManager.getInstance().getFile(e.document)!!.name}:${line + 1}:${e.caretModel.offset - e.document.getLineStartOffset(line) + 1}"
  }

  fun close() = ProjectManager.getInstance().closeAndDispose(project)
}

/**
 * The tree is found through a client property on the tab's component rather than by searching
 * children; the result is null for tabs without that property.
 */
internal fun Content.tree() = (component as? JComponent)?.getClientProperty("GO_ESCAPE_ANALYSIS_TREE") as? Tree
/**
 * single() fails if a tab holds no console or several of them.
 */
internal fun Content.console() = edt { component!!.all<GoEscapeAnalysisConsoleView>().single() }
internal fun Content.consoleRows() = edt { console().let { c -> (0 until c.rowCount).map { c.getValueAt(it, 0).toString() } } }
internal fun Content.detailPane() = edt { component!!.all<JEditorPane>().single() }
/**
 * Matches on either the visible text or the accessible name, so buttons without text are found as
 * well; first() takes the earliest in depth-first order.
 */
internal fun Content.button(name: String) = edt { component!!.all<AbstractButton>().first { it.text == name || it.accessibleContext.accessibleName == name } }

/**
 * Parent before children, depth first, so all() yields components in tree order; positional
 * lookups such as [0], [1] and destructuring rely on that order.
 */
private fun Component.flatten(): List<Component> = listOf(this) + ((this as? Container)?.components?.flatMap { it.flatten() } ?: emptyList())
internal inline fun <reified T> Component.all(): List<T> = flatten().filterIsInstance<T>()

/**
 * Null when the row's node holds anything other than DetailNodeData.
 */
internal fun Tree.detail(row: Int) = (getPathForRow(row).lastPathComponent as DefaultMutableTreeNode).userObject as? DetailNodeData

/** The rows as the tree renders them, indented by depth. */
internal fun Tree.rows(): List<String> = edt {
  (0 until rowCount).map { row ->
    val path = getPathForRow(row)
    // Each row is rendered with the tree's own renderer, unselected and without focus. It is
    // indented two spaces per level below the root's children: a path count of 2 gets no indent, 3
    // gets two spaces.
    val cell = cellRenderer.getTreeCellRendererComponent(this, path.lastPathComponent, false, isExpanded(row), false, row, false)
    "  ".repeat(path.pathCount - 2) + (cell as ColoredTreeCellRenderer).getCharSequence(false)
  }
}

internal fun doubleClick(c: Component, at: java.awt.Point) = edt {
  // A single CLICKED event with a click count of 2, placed two pixels inside the given corner, so
  // it lands within the row or cell that starts there.
  c.dispatchEvent(MouseEvent(c, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, at.x + 2, at.y + 2, 2, false))
}

internal fun <T> edt(block: () -> T): T {
  // Runs inline when already on the event thread, so nested edt calls do not deadlock in
  // invokeAndWait.
  if (SwingUtilities.isEventDispatchThread()) return block()
  var result: Result<T>? = null
  // runCatching keeps the exception in the Result, so getOrThrow rethrows it on the calling thread
  // rather than it coming back wrapped by invokeAndWait.
  SwingUtilities.invokeAndWait { result = runCatching(block) }
  return result!!.getOrThrow()
}

internal fun waitUntil(what: String, condition: () -> Boolean) {
  // A two-minute deadline, checked between 50 ms sleeps. Because the condition runs through edt,
  // it may touch Swing directly.
  val deadline = System.currentTimeMillis() + 120_000
  while (!edt(condition)) {
    check(System.currentTimeMillis() < deadline) { "Timed out waiting for $what" }
    Thread.sleep(50)
  }
}

/** Plays escape analysis on a small Go package, printing what the tool window and the editor show. */
fun escapeAnalysisExample(outDir: Path) {
  val root = kotlin.io.path.createTempDirectory("escape-example")
  val demo = writeDemoPackage(root.resolve("demo"))
  val s = EscapeSession(demo)
  // Each highlighter becomes either its gutter tooltip, with newlines joined by slashes, or its
  // 1-based position, covered text, effect type and stripe tooltip.
  fun highlighters() = edt {
    val doc = s.editor.editor.document
    fun pos(offset: Int) = doc.getLineNumber(offset).let { "${it + 1}:${offset - doc.getLineStartOffset(it) + 1}" }
    s.highlighters().map { h ->
      h.gutterIconRenderer?.let { "gutter ${pos(h.startOffset)}: ${it.tooltipText!!.replace("\n", " / ")}" }
      ?: "${pos(h.startOffset)} '${doc.text.substring(h.startOffset, h.endOffset)}' ${h.textAttributes!!.effectType}: ${h.errorStripeTooltip}"
    }
  }
  // Trims the indentation so a whole tree prints on one line.
  fun Content.rowsLine() = tree()!!.rows().joinToString(" | ") { it.trim() }

  println("-- Run on demo/ (the form's default: ${s.dirField.text == demo.toString()}) with GOFLAGS=-mod=mod")
  val tab = s.run(demo, "GOFLAGS=-mod=mod")!!
  val tree = tab.tree()!!
  println("tabs: ${s.tabNames()}")
  tree.rows().forEach { println("  $it") }
  println("console, 5 of ${tab.consoleRows().size} rows:")
  tab.consoleRows().take(5).forEach { println("  | $it") }
  println("main.go editor:")
  highlighters().forEach { println("  $it") }
  println("  bar: ${edt { EditorNotifications.getInstance(s.project).getNotificationPanels(s.editor).map { it.all<JLabel>().first().text } }}")

  println("-- navigation")
  // Locates the row for the `p escapes to heap` message; the steps below also use row + 1, the row
  // shown right after it.
  val row = edt { (0 until tree.rowCount).first { tree.detail(it)?.message == "p escapes to heap" } }
  edt { tree.setSelectionRow(row) }
  val pane = tab.detailPane()
  println("detail pane: ${edt { pane.document.getText(0, pane.document.length).trim().replace(Regex("\\s*\n\\s*"), " | ") }}")
  // Painted while that row is selected, so the picture includes its detail pane.
  paint(tab.component!!, outDir.resolve("escape-analysis-results.png"))
  edt { tree.setSelectionRow(row + 1) }
  doubleClick(tree, edt { tree.getRowBounds(row + 1).location })
  println("tree double-click on '${edt { tree.detail(row + 1)!!.originalText }}' -> ${s.caret()}")
  val line = tab.consoleRows().indexOfFirst { "leaks to" in it }
  doubleClick(tab.console(), edt { tab.console().getCellRect(line, 0, true).location })
  println("console double-click on '${tab.consoleRows()[line]}' -> ${s.caret()}")
  edt { tree.setSelectionRow(row) }
  // Takes the first `nav:` link from the pane's HTML and fires it as an ACTIVATED event, the way a
  // click on the link would.
  val link = Regex("href=\"(nav:[^\"]+)\"").find(edt { pane.text })!!.groupValues[1]
  edt { pane.fireHyperlinkUpdate(HyperlinkEvent(pane, HyperlinkEvent.EventType.ACTIVATED, null, link)) }
  println("flow link ${link.substringAfterLast('/')} -> ${s.caret()}")

  println("-- gutter click")
  val icon = s.highlighters().mapNotNull { it.gutterIconRenderer }.last()
  // The selection is cleared first, so the wait below ends only when the icon's action selects a
  // row.
  edt { tree.clearSelection(); icon.clickAction!!.actionPerformed(AnActionEvent(DataContext.EMPTY_CONTEXT, "ICON_NAVIGATION")) }
  waitUntil("tree selection") { tree.selectionPath != null }
  println("gutter icon of line 28 selects '${edt { ((tree.lastSelectedPathComponent as DefaultMutableTreeNode).userObject as DetailNodeData).originalText }}'")

  println("-- filters and view")
  edt { tab.button("Heap").doClick() }
  println("Heap unchecked: ${tab.rowsLine()}; main.go highlighters: ${s.highlighters().size}")
  // Destructuring takes the first two combo boxes in component order, as view and grouping.
  val (view, grouping) = edt { tab.component!!.all<JComboBox<*>>() }
  edt { grouping.selectedIndex = 1 }
  println("${grouping.selectedItem}: ${tab.rowsLine()}")
  // The search field is told apart from the others as the only text field with a tooltip.
  val search = edt { tab.component!!.all<JTextField>().single { it.toolTipText != null } }
  edt { search.text = "keep" }
  println("search 'keep': ${tab.rowsLine()}")
  // Search and grouping are reset before the view switches, so later row dumps see the plain tree.
  edt { search.text = ""; grouping.selectedIndex = 0; view.selectedIndex = 1 }
  println("view Console: console shown ${edt { tab.console().parent.parent.isVisible }}")
  edt { view.selectedIndex = 0 }

  println("-- rerun from the results toolbar")
  edt { tab.button("Rerun Escape Analysis").doClick() }
  // The rerun counts as finished once the old tab is gone from the manager and the tab at index 1
  // has a tree, meaning the new tab took its place.
  waitUntil("rerun") { s.contents.getIndexOfContent(tab) < 0 && s.contents.getContent(1)?.tree() != null }
  val rerun = edt { s.contents.getContent(1)!! }
  println("tab 1 replaced: ${s.tabNames()}; Heap checked: ${edt { rerun.button("Heap").isSelected }}; rows: ${rerun.rowsLine()}")

  println("-- a package that does not compile")
  // The source uses an undefined name, so go cannot compile it; the step prints whether the
  // console is shown and what it logged.
  val failed = s.run(writeDemoPackage(root.resolve("broken"), "package main\n\nfunc main() {\n\tx := undefinedName\n}\n"))!!
  println("tabs: ${s.tabNames()}; console shown: ${edt { failed.console().parent.parent.isVisible }}")
  failed.consoleRows().forEach { println("  | $it") }
  println("notifications: ${s.notifications.size}; main.go highlighters: ${s.highlighters().size}")

  println("-- demo tab selected again, then closed from the editor notification")
  edt { s.contents.setSelectedContent(rerun) }
  println("main.go highlighters: ${s.highlighters().size}")
  // Expects exactly one notification panel with exactly one button, and clicks it.
  edt { EditorNotifications.getInstance(s.project).getNotificationPanels(s.editor).single().all<AbstractButton>().single().doClick() }
  println("closed: tabs ${s.tabNames()}; main.go highlighters: ${s.highlighters().size}")

  println("-- cancel from the loading tab (GOFLAGS=-a: go rebuilds the standard library)")
  // Does not wait for results: GOFLAGS=-a makes go rebuild the standard library, which keeps the
  // loading tab up long enough to press Cancel.
  s.run(demo, "GOFLAGS=-a", wait = false)
  waitUntil("loading tab") { s.loadingTab() != null }
  println("loading: ${s.loadingTab()!!.displayName}")
  edt { s.loadingTab()!!.component!!.all<AbstractButton>().single().doClick() }
  // Polls the JVM's descendant processes until none has a command ending in `/go`.
  waitUntil("go stopped") { ProcessHandle.current().descendants().noneMatch { it.info().command().orElse("").endsWith("/go") } }
  println("after Cancel: tabs ${s.tabNames()}; no go process left")

  println("-- no go tool")
  // Points go.executable at a path that does not exist. The property is cleared only after the
  // failure arrives, so no later step sees it.
  System.setProperty("go.executable", root.resolve("no-such-go").toString())
  s.run(demo, wait = false)
  waitUntil("failure") { s.notifications.isNotEmpty() && s.loadingTab() == null }
  System.clearProperty("go.executable")
  // Replaces the temporary root with `<tmp>`, so the printed notification does not depend on where
  // the directory was created.
  println("${s.notifications.single().toString().replace(root.toString(), "<tmp>")}; tabs: ${s.tabNames()}")

  println("-- usage events")
  // Waits for five launch events, one per run started above: demo, rerun, broken, cancelled and
  // missing go.
  waitUntil("outcomes") { FeatureUsageLog.events.count { it.eventId == "analysis.launched" } == 5 }
  // Durations are masked because they change from run to run.
  FeatureUsageLog.events.forEach { println("  ${it.toString().replace(Regex("duration_ms=\\d+"), "duration_ms=<ms>")}") }
  s.close()
  root.toFile().deleteRecursively()
}

private fun paint(c: Component, png: Path) = edt {
  // A fixed size and a recursive doLayout lay out the panel without a window, so it can be painted
  // straight into an image.
  c.setSize(1400, 520)
  fun layout(x: Component) { x.doLayout(); (x as? Container)?.components?.forEach(::layout) }
  layout(c)
  val image = BufferedImage(c.width, c.height, BufferedImage.TYPE_INT_RGB)
  image.createGraphics().also { c.paint(it) }.dispose()
  ImageIO.write(image, "png", png.also { it.parent.createDirectories() }.toFile())
  println("results panel painted to $png")
}
