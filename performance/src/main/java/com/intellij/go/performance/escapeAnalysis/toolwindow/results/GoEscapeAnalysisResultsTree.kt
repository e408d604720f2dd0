/*
 * Creates the results tree, which navigates to a finding on a double-click or Enter, and maps a
 * category name to its icon.
 */
package com.intellij.go.performance.escapeAnalysis.toolwindow.results

import com.intellij.go.performance.escapeAnalysis.DetailNodeData
import com.intellij.go.performance.escapeAnalysis.categoryNameToEventType
import com.intellij.go.performance.escapeAnalysis.events.GoEscapeAnalysisEventType
import com.intellij.pom.Navigatable
import com.intellij.ui.treeStructure.Tree
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.Icon
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.DefaultTreeModel

/** The results tree; double-click or Enter on a finding navigates to it. */
fun createResultsTree(root: DefaultMutableTreeNode, navigatableFor: (DetailNodeData) -> Navigatable?): Tree = Tree(DefaultTreeModel(root)).apply {
  // The root is hidden, so the package nodes appear as top-level nodes with expand handles.
  isRootVisible = false
  showsRootHandles = true
  // Only nodes holding DetailNodeData navigate; group nodes, and details with no navigatable, do
  // nothing.
  fun navigate() = ((lastSelectedPathComponent as? DefaultMutableTreeNode)?.userObject as? DetailNodeData)?.let(navigatableFor)?.navigate(true)
  addMouseListener(object : MouseAdapter() {
    override fun mouseClicked(e: MouseEvent) { if (e.clickCount == 2) navigate() }
  })
  addKeyListener(object : KeyAdapter() {
    override fun keyPressed(e: KeyEvent) { if (e.keyCode == KeyEvent.VK_ENTER) navigate() }
  })
}

/**
 * An unknown category gets the Other icon.
 */
internal fun categoryIcon(category: String): Icon = (categoryNameToEventType(category) ?: GoEscapeAnalysisEventType.Other).presentation.icon
