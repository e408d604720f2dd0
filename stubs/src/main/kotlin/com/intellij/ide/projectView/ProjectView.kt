// Stand-in for the IDE platform's project view; not the real implementation.
package com.intellij.ide.projectView

import com.intellij.ide.projectView.impl.nodes.PsiDirectoryNode
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.guessProjectDir
import com.intellij.openapi.vfs.VirtualFile
import javax.swing.JComponent
import javax.swing.JTree
import javax.swing.tree.DefaultMutableTreeNode

/** One pane: a tree of the project's folders ([PsiDirectoryNode]) and files (their names), fully expanded. */
class AbstractProjectViewPane internal constructor(project: Project) {
  /**
   * Built once with the pane, so unlike the IDE's pane it does not follow later file changes.
   */
  val componentToFocus: JComponent = JTree(project.guessProjectDir()?.let(::node) ?: DefaultMutableTreeNode(project.name)).apply {
    var row = 0
    while (row < rowCount) expandRow(row++)
  }

  private fun node(file: VirtualFile): DefaultMutableTreeNode =
    if (!file.isDirectory) DefaultMutableTreeNode(file.name, false)
    else DefaultMutableTreeNode(PsiDirectoryNode(file)).apply {
      file.children.sortedBy { !it.isDirectory }.forEach { add(node(it)) }
    }
}

class ProjectView(project: Project) {
  val currentProjectViewPane: AbstractProjectViewPane? = AbstractProjectViewPane(project)

  companion object {
    @JvmStatic fun getInstance(project: Project): ProjectView = project.service()
  }
}
