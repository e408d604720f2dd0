/*
 * Builds the tool window's first tab: a list of tool names on the left and a card panel on the
 * right. Each card is registered under its list index as a string, so selecting row i shows card
 * i. PPROF_TOOL_INDEX and ESCAPE_ANALYSIS_TOOL_INDEX tie the rows to their cards, and both must
 * follow the order in which cards and names are added.
 */
package com.intellij.go.performance.toolwindow

import com.intellij.go.performance.GoPerformanceBundle
import com.intellij.go.performance.escapeAnalysis.toolwindow.GoEscapeAnalysisRunPanel
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.ui.components.JBList
import com.intellij.ui.content.ContentFactory
import java.awt.BorderLayout
import java.awt.CardLayout
import javax.swing.DefaultListModel
import javax.swing.JLabel
import javax.swing.JPanel

/** Index of the pprof profiler in the tools list. */
internal const val PPROF_TOOL_INDEX = 0

/** Index of escape analysis in the tools list. */
internal const val ESCAPE_ANALYSIS_TOOL_INDEX = 1

/**
 * The `Go Optimization` tool window. Its first content is the tools list; selecting a tool shows its panel beside
 * the list. Escape-analysis results tabs are added after it.
 */
class GoOptimizationToolWindowFactory : ToolWindowFactory {
  override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
    val cards = CardLayout()
    val toolPanels = JPanel(cards)
    // Card names must equal list indices. PPROF_TOOL_INDEX is 0, so the pprof hint card answers to
    // the first row.
    toolPanels.add(JLabel(GoPerformanceBundle.message("go.optimization.tool.pprof.hint")), PPROF_TOOL_INDEX.toString())
    toolPanels.add(GoEscapeAnalysisRunPanel(project), ESCAPE_ANALYSIS_TOOL_INDEX.toString())

    val names = DefaultListModel<String>()
    names.addElement(GoPerformanceBundle.message("go.optimization.tool.pprof"))
    // Names are added in the same order as the cards. Reordering one without the other shows the
    // wrong panel for a row.
    names.addElement(GoPerformanceBundle.message("go.optimization.tool.escape.analysis"))
    val tools = JBList(names)
    tools.addListSelectionListener { event ->
      if (!event.valueIsAdjusting && tools.selectedIndex >= 0) cards.show(toolPanels, tools.selectedIndex.toString())
    }

    val panel = JPanel(BorderLayout())
    panel.add(tools, BorderLayout.WEST)
    panel.add(toolPanels, BorderLayout.CENTER)
    val content = ContentFactory.getInstance().createContent(panel, GoPerformanceBundle.message("go.optimization.tools.tab"), false)
    // The user cannot close the tools tab, which keeps the tools list reachable beside any results
    // tabs.
    content.isCloseable = false
    toolWindow.contentManager.addContent(content)
  }
}
