// Stand-in for the IDE platform's tree (a thin wrapper of Swing); not the real implementation.
package com.intellij.ui.treeStructure

import javax.swing.JTree
import javax.swing.tree.TreeModel

open class Tree(model: TreeModel) : JTree(model)
