/*
 * Builds a results tab's toolbar: a tree or console view switch, a grouping choice, a search field
 * and a check box for each category. View changes only flip the card layout. Grouping and search
 * changes report their new value through their callback and then call onFiltersChanged so the
 * caller rebuilds. The category boxes read and write the tab's filter in GoEscapeAnalysisService
 * rather than holding it themselves. A settings topic subscription, which lasts until this panel
 * is disposed, keeps the boxes in step when the filter changes elsewhere.
 */
package com.intellij.go.performance.escapeAnalysis.toolwindow.results

import com.intellij.go.performance.GoPerformanceBundle
import com.intellij.go.performance.escapeAnalysis.GoEscapeAnalysisService
import com.intellij.go.performance.escapeAnalysis.GoEscapeAnalysisSettingsChangeListener
import com.intellij.go.performance.escapeAnalysis.SETTINGS_CHANGED_TOPIC
import com.intellij.go.performance.escapeAnalysis.categoryNameToEventType
import com.intellij.go.performance.escapeAnalysis.toolwindow.RAW_CARD
import com.intellij.go.performance.escapeAnalysis.toolwindow.TREE_CARD
import com.intellij.go.performance.escapeAnalysis.toolwindow.results.GoEscapeAnalysisTreeBuilder.TreeGrouping
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.ui.content.Content
import java.awt.CardLayout
import java.awt.FlowLayout
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JPanel
import javax.swing.JTextField
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener

/** View, grouping, search and per-category check boxes (the tab's filter in [GoEscapeAnalysisService]). */
class GoEscapeAnalysisToolbarControls(
  project: Project,
  private val tabContent: Content,
  allCategories: List<String>,
  initialView: String,
  cardLayout: CardLayout,
  cardPanel: JPanel,
  onGroupingChanged: (TreeGrouping) -> Unit,
  onSearchChanged: (String) -> Unit,
  onFiltersChanged: () -> Unit,
) : JPanel(FlowLayout(FlowLayout.LEFT, 6, 2)), Disposable {
  init {
    val service = project.service<GoEscapeAnalysisService>()
    val treeView = GoPerformanceBundle.message("go.escape.analysis.results.view.tree")
    add(JComboBox(arrayOf(treeView, GoPerformanceBundle.message("go.escape.analysis.results.view.console"))).apply {
      selectedItem = initialView
      // The tree label shows TREE_CARD, and any other choice shows RAW_CARD.
      addActionListener { cardLayout.show(cardPanel, if (selectedItem == treeView) TREE_CARD else RAW_CARD) }
    })
    add(JComboBox(TreeGrouping.entries.toTypedArray()).apply {
      // The grouping is passed on before onFiltersChanged, so the rebuild uses the new grouping.
      addActionListener { onGroupingChanged(selectedItem as TreeGrouping); onFiltersChanged() }
    })
    add(JTextField(12).apply {
      toolTipText = GoPerformanceBundle.message("go.escape.analysis.results.search")
      document.addDocumentListener(object : DocumentListener {
        override fun insertUpdate(e: DocumentEvent) = changed()
        override fun removeUpdate(e: DocumentEvent) = changed()
        override fun changedUpdate(e: DocumentEvent) = changed()
        // Every edit, so each typed or deleted character, reports the whole text and refilters.
        fun changed() { onSearchChanged(text); onFiltersChanged() }
      })
    })
    val enabled = service.getEnabledCategories(tabContent)
    val checkBoxes = allCategories.associateWith { category ->
      JCheckBox(categoryNameToEventType(category)?.categoryShortLabel ?: category, category in enabled).apply {
        toolTipText = category
        // A click writes straight to the service; the box is refreshed from the service when
        // settings change.
        addActionListener { service.toggleCategory(tabContent, category, isSelected) }
        this@GoEscapeAnalysisToolbarControls.add(this)
      }
    }
    // The connection is owned by this panel, so it ends when the panel is disposed; dispose itself
    // has nothing more to release.
    project.messageBus.connect(this).subscribe(SETTINGS_CHANGED_TOPIC, GoEscapeAnalysisSettingsChangeListener {
      val now = service.getEnabledCategories(tabContent)
      // Setting isSelected from code fires no action event, so this update does not call
      // toggleCategory again.
      checkBoxes.forEach { (category, box) -> box.isSelected = category in now }
      onFiltersChanged()
    })
  }

  override fun dispose() {}
}
