// Stand-in for the IDE platform's common tree actions; not the real implementation.
package com.intellij.ide

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.components.service
import java.util.function.Supplier
import javax.swing.JComponent
import javax.swing.JTree

/**
 * Lacks canExpand and canCollapse, which the platform's interface also declares.
 */
interface TreeExpander {
  fun expandAll()
  fun collapseAll()
}

/** Expands or collapses every row of [tree]. */
open class DefaultTreeExpander(private val tree: JTree) : TreeExpander {
  override fun expandAll() {
    var row = 0
    while (row < tree.rowCount) tree.expandRow(row++)
  }

  override fun collapseAll() {
    for (row in tree.rowCount - 1 downTo 0) tree.collapseRow(row)
  }
}

class CommonActionsManager {
  /**
   * The component is ignored; the platform registers the action's shortcut on it.
   */
  fun createExpandAllAction(expander: TreeExpander, component: JComponent?): AnAction = action("Expand All", AllIcons.Actions.Expandall, expander::expandAll)
  fun createCollapseAllAction(expander: TreeExpander, component: JComponent?): AnAction = action("Collapse All", AllIcons.Actions.Collapseall, expander::collapseAll)

  private fun action(text: String, icon: javax.swing.Icon, run: () -> Unit) = object : AnAction(Supplier { text }, icon) {
    override fun actionPerformed(e: AnActionEvent) = run()
  }

  companion object {
    @JvmStatic fun getInstance(): CommonActionsManager = service()
  }
}
