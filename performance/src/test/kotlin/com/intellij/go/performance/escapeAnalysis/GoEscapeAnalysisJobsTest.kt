/*
 * Drives escape analysis end to end through the tool window, using an EscapeSession on a generated
 * demo package. Each test launches go build, gets a results tab, and then checks tree rows, the
 * detail pane, the console, editor highlighters, navigation and feature-usage events. Every test
 * starts with a fresh package and an empty event log and disposes the application afterwards, so
 * tabs and highlighters do not carry over between tests.
 */
package com.intellij.go.performance.escapeAnalysis

import com.intellij.go.performance.*
import com.intellij.internal.statistic.eventLog.FeatureUsageLog
import com.intellij.notification.NotificationType
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.ui.EditorNotifications
import com.intellij.ui.content.Content
import java.nio.file.Path
import javax.swing.AbstractButton
import javax.swing.JComboBox
import javax.swing.JTextField
import javax.swing.event.HyperlinkEvent
import javax.swing.tree.DefaultMutableTreeNode
import kotlin.test.*
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Jobs 1-7, played through the `Go Optimization` tool window as plugin.xml registers it, on a real `go build`. */
class GoEscapeAnalysisJobsTest {
  @TempDir
  lateinit var dir: Path
  private lateinit var demo: Path
  private lateinit var s: EscapeSession

  @BeforeEach
  fun setUp() {
    demo = writeDemoPackage(dir.resolve("demo"))
    // FeatureUsageLog is shared, so it is cleared before each test and the assertions count only
    // this test's events.
    FeatureUsageLog.events.clear()
    s = EscapeSession(demo)
  }

  @AfterEach
  fun tearDown() = ApplicationManager.disposeApplication()

  /**
   * Collects the named data field of every event with this id, in logging order, as strings.
   */
  private fun events(id: String, field: String) = FeatureUsageLog.events.filter { it.eventId == id }.map { it.data[field].toString() }
  /**
   * Tree rows carry indentation. Trimming lets assertions compare the row texts directly.
   */
  private fun Content.trimmedRows() = tree()!!.rows().map { it.trim() }
  /**
   * Error-stripe tooltips of the session's highlighters, one string for each highlighter that has
   * one.
   */
  private fun tooltips() = s.highlighters().mapNotNull { it.errorStripeTooltip?.toString() }

  @Test
  fun `run lists findings by package, file, type and function, with detail, console and editor`() {
    val tab = s.run(demo)!!
    assertEquals(listOf("Tools", "Escape Analysis: demo"), s.tabNames())
    val rows = tab.trimmedRows()
    // Group rows sum findings per category, for example main with 6 Heap, 2 Moved and 1 Leaks.
    // Finding rows put the line number before the expression and its category.
    for (row in listOf("main  6 Heap, 2 Moved, 1 Leaks", "newPoint  1 Heap, 1 Moved", "8 p  Moved to heap", "14 v  Leaking parameters",
                       "Point  1 Heap", "Scale  1 Heap", "21 &Point{...}  Escapes to heap", "28 add(n, 1)  Escapes to heap")) assertContains(rows, row)
    edt { tab.tree()!!.setSelectionRow(rows.indexOf("8 p  Escapes to heap")) }
    val pane = tab.detailPane()
    assertContains(edt { pane.document.getText(0, pane.document.length) }, "outlives its function")
    assertContains(edt { pane.text }, "\"nav:$demo/main.go:9:9\"")
    // The first console row echoes the command: -m=2 asks for detailed reasons, and -json writes
    // the diagnostics into a directory.
    assertTrue(tab.consoleRows()[0].startsWith("$ go build -gcflags=-m=2 -json=0,"))
    assertContains(tab.consoleRows(), "main.go:8:2: moved to heap: p")
    assertContains(tooltips(), "main.go:21:9: &Point{...} escapes to heap")
    assertEquals(listOf(8, 14, 21, 26, 28), s.highlighters().filter { it.gutterIconRenderer != null }.map { s.editor.editor.document.getLineNumber(it.startOffset) + 1 })
    // A successful run logs exactly one analysis.launched event with outcome SUCCEEDED.
    assertEquals(listOf("SUCCEEDED"), events("analysis.launched", "outcome"))
  }

  @Test
  fun `a package that does not compile shows its errors, and a missing go tool fails with a notification`() {
    // The broken package refers to an undefined y, so go build fails and the compiler error
    // appears in the console, not in a notification.
    val tab = s.run(writeDemoPackage(dir.resolve("broken"), "package main\n\nfunc main() { x := y }\n"))!!
    assertContains(tab.consoleRows(), "./main.go:3:20: undefined: y")
    // For the failed build, the console's enclosing container is visible.
    assertTrue(edt { tab.console().parent.parent.isVisible })
    assertEquals(emptyList(), s.notifications)
    // Pointing go.executable at a path that does not exist makes the launch fail. The property is
    // cleared in finally so that later tests find go again.
    System.setProperty("go.executable", dir.resolve("none").toString())
    try {
      s.run(demo, wait = false)
      // With wait = false the call returns at once, so the test polls until the error notification
      // is there and no loading tab remains.
      waitUntil("failure") { s.notifications.isNotEmpty() && s.loadingTab() == null }
    }
    finally {
      System.clearProperty("go.executable")
    }
    assertEquals("Go Optimization" to NotificationType.ERROR, s.notifications.single().let { it.groupId to it.type })
    // The failed launch leaves no tab of its own, and the broken package's results tab stays.
    assertEquals(listOf("Tools", "Escape Analysis: broken"), s.tabNames())
  }

  @Test
  fun `cancel from the loading tab stops go and removes the tab`() {
    // GOFLAGS=-a forces every package to rebuild, so go is still running when the loading tab's
    // button is clicked.
    s.run(demo, "GOFLAGS=-a", wait = false)
    waitUntil("loading tab") { s.loadingTab() != null }
    edt { s.loadingTab()!!.component!!.all<AbstractButton>().single().doClick() }
    // Polls until no descendant process whose command ends in /go remains, which shows that
    // cancelling stopped go.
    waitUntil("go stopped") { ProcessHandle.current().descendants().noneMatch { it.info().command().orElse("").endsWith("/go") } }
    waitUntil("outcome") { events("analysis.launched", "outcome").isNotEmpty() }
    // The cancel is logged with outcome CANCELED, and removing the loading tab leaves just the
    // tools tab.
    assertEquals(listOf("CANCELED"), events("analysis.launched", "outcome"))
    assertEquals(listOf("Tools"), s.tabNames())
  }

  @Test
  fun `unchecking a category hides it in tree and editor, grouping, search and view change the shown results`() {
    val tab = s.run(demo)!!
    // Clicking the Heap toggle unchecks that category. Escape rows and escape tooltips disappear,
    // while moved-to-heap findings stay.
    edt { tab.button("Heap").doClick() }
    assertTrue(tab.trimmedRows().none { "Escapes to heap" in it })
    assertTrue(tooltips().none { "escapes to heap" in it } && tooltips().any { "moved to heap" in it })
    // The results component holds two combo boxes, view first and grouping second, in component
    // order.
    val (view, grouping) = edt { tab.component!!.all<JComboBox<*>>() }
    edt { grouping.selectedIndex = 1 }
    // Grouping index 1 puts categories at the top level, giving rows such as 'Moved to heap  1'.
    assertContains(tab.trimmedRows(), "Moved to heap  1")
    // The search field is the single text field that has a tooltip. Typing keep leaves the one
    // leak under keep.
    edt { tab.component!!.all<JTextField>().single { it.toolTipText != null }.text = "keep" }
    assertEquals(listOf("main  1 Leaks", "main.go  1 Leaks", "keep  1 Leaks", "Leaking parameters  1", "14 v"), tab.trimmedRows())
    // View index 1 makes the console visible.
    edt { view.selectedIndex = 1 }
    assertTrue(edt { tab.console().parent.parent.isVisible })
  }

  @Test
  fun `tree, console row and flow link open the file at the compiler position`() {
    val tab = s.run(demo)!!
    val tree = tab.tree()!!
    val row = tab.trimmedRows().indexOf("14 v  Leaking parameters")
    // The file is closed first, so the double click has to reopen it.
    edt { FileEditorManager.getInstance(s.project).closeFile(s.editor.file) }
    edt { tree.setSelectionRow(row) }
    doubleClick(tree, edt { tree.getRowBounds(row).location })
    assertEquals("main.go:14:11", s.caret())
    // The reopened editor gets all 14 of the run's highlighters back.
    assertEquals(14, edt { FileEditorManager.getInstance(s.project).selectedTextEditor!!.markupModel.allHighlighters.size })
    val consoleRow = tab.consoleRows().indexOf("main.go:26:2: moved to heap: n")
    doubleClick(tab.console(), edt { tab.console().getCellRect(consoleRow, 0, true).location })
    assertEquals("main.go:26:2", s.caret())
    edt { tree.setSelectionRow(tab.trimmedRows().indexOf("8 p  Escapes to heap")) }
    val pane = tab.detailPane()
    val link = Regex("href=\"(nav:[^\"]+)\"").findAll(edt { pane.text }).last().groupValues[1]
    edt { pane.fireHyperlinkUpdate(HyperlinkEvent(pane, HyperlinkEvent.EventType.ACTIVATED, null, link)) }
    assertEquals("main.go:9:2", s.caret())
    // Tree and flow-link navigation are each logged once. The console double click adds no
    // navigated.to.editor event.
    assertEquals(listOf("FROM_TREE", "FROM_FLOW"), events("navigated.to.editor", "source"))
  }

  @Test
  fun `editors follow the selected results tab, closing clears them, and a gutter click selects the finding`() {
    val tab = s.run(demo)!!
    // Picks the gutter icon whose tooltip mentions leaks, which is the one for the leaking
    // parameter.
    val icon = s.highlighters().firstNotNullOf { it.gutterIconRenderer?.takeIf { r -> "leaks" in r.tooltipText!! } }
    edt { icon.clickAction!!.actionPerformed(AnActionEvent(DataContext.EMPTY_CONTEXT, "")) }
    waitUntil("selection") { tab.tree()!!.selectionPath != null }
    // The icon click selects the tree node whose DetailNodeData line is 14.
    assertEquals(14, edt { ((tab.tree()!!.lastSelectedPathComponent as DefaultMutableTreeNode).userObject as DetailNodeData).line })
    // Launching another package makes its tab active. That package has no findings in the demo
    // file, so the demo editor shows no highlighters.
    s.run(writeDemoPackage(dir.resolve("other"), "package main\n\nfunc main() {}\n"))
    assertEquals(emptyList(), s.highlighters())
    edt { s.contents.setSelectedContent(tab) }
    // Selecting the demo tab again restores its 14 highlighters.
    assertEquals(14, s.highlighters().size)
    // The editor notification's single button closes the demo results, and the place is logged as
    // EDITOR_NOTIFICATION.
    edt { EditorNotifications.getInstance(s.project).getNotificationPanels(s.editor).single().all<AbstractButton>().single().doClick() }
    assertEquals(listOf("Tools", "Escape Analysis: other"), s.tabNames())
    assertEquals(emptyList(), s.highlighters())
    assertEquals(listOf("EDITOR_NOTIFICATION"), events("results.closed", "place"))
  }

  @Test
  fun `rerun from the results toolbar replaces the tab and keeps its filter`() {
    val tab = s.run(demo)!!
    val other = s.run(writeDemoPackage(dir.resolve("other"), "package main\n\nfunc main() {}\n"))!!
    // One EDT block selects the demo tab, unchecks Heap and then presses rerun, so the rerun reads
    // the unchecked filter.
    edt { s.contents.setSelectedContent(tab); tab.button("Heap").doClick(); tab.button("Rerun Escape Analysis").doClick() }
    // The old tab is gone and a new tab with a tree stands at index 1, the old tab's slot, ahead
    // of the other package's tab.
    waitUntil("rerun") { s.contents.getIndexOfContent(tab) < 0 && s.contents.getContent(1)?.tree() != null }
    val rerun = edt { s.contents.getContent(1)!! }
    assertEquals(listOf("Tools", "Escape Analysis: demo", "Escape Analysis: other"), s.tabNames())
    assertEquals(2, edt { s.contents.getIndexOfContent(other) })
    // Heap stays unchecked in the new tab, and its rows follow that filter.
    assertFalse(edt { rerun.button("Heap").isSelected })
    assertTrue(rerun.trimmedRows().none { "Escapes to heap" in it } && rerun.trimmedRows().any { "Moved to heap" in it })
    // Three launches are logged, and the third alone has is_rerun true.
    assertEquals(listOf("false", "false", "true"), events("analysis.launched", "is_rerun"))
  }
}
