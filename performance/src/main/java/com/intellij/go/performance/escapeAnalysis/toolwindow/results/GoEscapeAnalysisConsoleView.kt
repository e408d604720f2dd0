/*
 * Shows escape-analysis output in a single-column, headerless, monospaced table where each
 * compiler line is followed by its flow-chain steps as indented rows. expandFlowChains flattens
 * the lines and createTableModel exposes their text. The view keeps that same flattened list, so
 * the renderer's coloring and navigateTo look rows up by the same index the model uses.
 */
package com.intellij.go.performance.escapeAnalysis.toolwindow.results

import com.intellij.go.performance.escapeAnalysis.GoEscapeAnalysisState
import com.intellij.go.performance.escapeAnalysis.OutputLine
import java.awt.Color
import java.awt.Component
import java.awt.Font
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JTable
import javax.swing.table.AbstractTableModel
import javax.swing.table.DefaultTableCellRenderer

private const val CONSOLE_VIEW_ACCESSIBLE_NAME = "GoEscapeAnalysisConsoleView"

/**
 * Each flow step becomes its own row, indented four spaces and carrying the step's position. For
 * example, a line with two steps yields three consecutive rows.
 */
internal fun expandFlowChains(snapshotLines: List<OutputLine>): List<OutputLine> {
    return snapshotLines.flatMap { line ->
        listOf(line) + line.flowChain.map { step ->
            OutputLine(
                text = "    ${step.displayText}",
                filePath = step.filePath,
                line = step.line,
                column = step.column,
            )
        }
    }
}

internal fun createTableModel(lines: List<OutputLine>): AbstractTableModel = object : AbstractTableModel() {

    override fun getRowCount(): Int = lines.size

    override fun getColumnCount(): Int = 1

    // A row index outside the list renders as empty text instead of throwing.
    override fun getValueAt(rowIndex: Int, columnIndex: Int): Any = lines.getOrNull(rowIndex)?.text ?: ""

}

/** The compiler's lines with their flow steps, errors in red; double-click or Enter on a line with a position navigates there. */
class GoEscapeAnalysisConsoleView(
  snapshotLines: List<OutputLine>,
  private val navigate: (filePath: String, line: Int, column: Int, isAbsolutePath: Boolean) -> Unit,
) : JTable() {
  /**
   * The same list backs the model, so a table row index maps directly to an entry here.
   */
  private val rows = expandFlowChains(snapshotLines)

  init {
    model = createTableModel(rows)
    getAccessibleContext().accessibleName = CONSOLE_VIEW_ACCESSIBLE_NAME
    tableHeader = null
    setShowGrid(false)
    font = Font(Font.MONOSPACED, Font.PLAIN, 12)
    setDefaultRenderer(Any::class.java, object : DefaultTableCellRenderer() {
      override fun getTableCellRendererComponent(table: JTable, value: Any?, selected: Boolean, focus: Boolean, row: Int, column: Int): Component =
        super.getTableCellRendererComponent(table, value, selected, focus, row, column).apply {
          // Selected rows keep the selection foreground. Only unselected rows are recolored by
          // isError.
          if (!selected) foreground = if (rows[row].isError) Color(0xC62828) else table.foreground
        }
    })
    addMouseListener(object : MouseAdapter() {
      // rowAtPoint returns -1 outside any row, and navigateTo ignores that through getOrNull.
      override fun mouseClicked(e: MouseEvent) { if (e.clickCount == 2) navigateTo(rowAtPoint(e.point)) }
    })
    addKeyListener(object : KeyAdapter() {
      override fun keyPressed(e: KeyEvent) {
        // Consuming the event keeps the table's own Enter key binding from also moving the
        // selection. selectedRow is -1 when nothing is selected, which navigateTo ignores.
        if (e.keyCode == KeyEvent.VK_ENTER) { navigateTo(selectedRow); e.consume() }
      }
    })
  }

  fun navigateTo(row: Int) {
    val line = rows.getOrNull(row) ?: return
    // Each early return inside the argument list aborts before navigate is called, so rows missing
    // a file, line or column do nothing.
    navigate(line.filePath ?: return, line.line ?: return, line.column ?: return, line.isAbsolutePath)
  }
}
