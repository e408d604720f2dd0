/*
 * Shows a running analysis: an indeterminate progress bar, a label naming the package directory,
 * and a Cancel button that calls onCancel on each click. escapeAnalysisTabName builds a results
 * tab title from a directory name.
 */
package com.intellij.go.performance.escapeAnalysis.toolwindow

import com.intellij.go.performance.GoPerformanceBundle
import java.awt.FlowLayout
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JProgressBar

fun escapeAnalysisTabName(packageDirName: String): String = GoPerformanceBundle.message("go.escape.analysis.tab.name", packageDirName)

class GoEscapeAnalysisLoadingPanel(packageDirPath: String, onCancel: () -> Unit) : JPanel(FlowLayout(FlowLayout.LEFT)) {
  init {
    add(JProgressBar().apply { isIndeterminate = true })
    add(JLabel(GoPerformanceBundle.message("go.escape.analysis.loading", packageDirPath)))
    add(JButton(GoPerformanceBundle.message("go.escape.analysis.loading.cancel")).apply { addActionListener { onCancel() } })
  }
}
