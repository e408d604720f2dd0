package com.intellij.go.performance.escapeAnalysis.toolwindow.results

import com.intellij.go.performance.escapeAnalysis.GoEscapeAnalysisState
import com.intellij.go.performance.escapeAnalysis.OutputLine

import javax.swing.table.AbstractTableModel

private const val CONSOLE_VIEW_ACCESSIBLE_NAME = "GoEscapeAnalysisConsoleView"

/**
 * Each line is followed by its flow-chain steps, indented four spaces and keeping their own file,
 * line and column. For example, a line with 2 steps becomes 3 rows.
 */
internal fun expandFlowChains(snapshotLines: List<OutputLine>): List<OutputLine> {
    return snapshotLines.flatMap { line ->
        listOf(line) + line.flowChain.map { step ->
            OutputLine(
                text = "    ${step.displayText}",
                file = step.filePath,
                line = step.line,
                column = step.column,
            )
        }
    }
}

internal fun createTableModel(lines: List<OutputLine>): AbstractTableModel = object : AbstractTableModel() {

    override fun getRowCount(): Int = lines.size

    override fun getColumnCount(): Int = 1

    // An out-of-range row gives an empty string instead of throwing.
    override fun getValueAt(rowIndex: Int, columnIndex: Int): Any = lines.getOrNull(rowIndex)?.text ?: ""

}
