/*
 * Renders escape-analysis result tree nodes according to the type of their user object: directory,
 * file, type, function, category or detail. Each grouping node gets a grayed per-category summary
 * that the tree builder recomputes on every paint. Category nodes show their direct child count.
 * Detail lines adapt to their parent, dropping their own icon and category label when the parent
 * node is already a category.
 */
package com.intellij.go.performance.escapeAnalysis.toolwindow.results

import com.intellij.go.performance.escapeAnalysis.CategoryNodeData
import com.intellij.go.performance.escapeAnalysis.DetailNodeData
import com.intellij.go.performance.escapeAnalysis.DirectoryNodeData
import com.intellij.go.performance.escapeAnalysis.EscapeFileNodeData
import com.intellij.go.performance.escapeAnalysis.FunctionNodeData
import com.intellij.go.performance.escapeAnalysis.TypeNodeData
import com.intellij.icons.AllIcons
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.ui.ColoredTreeCellRenderer
import com.intellij.ui.SimpleTextAttributes

import javax.swing.JTree
import javax.swing.tree.DefaultMutableTreeNode

/**
 * Cell renderer with icons, category summaries, and child counts.
 *
 * Icon mapping:
 * - DirectoryNodeData -> Package icon
 * - EscapeFileNodeData -> File type icon
 * - TypeNodeData -> Class icon
 * - FunctionNodeData -> Method icon under a type, otherwise function icon
 * - CategoryNodeData -> category icon, with child count
 * - DetailNodeData -> line number, name, and category label when not under a category
 */
class GoEscapeAnalysisTreeRenderer(
    private val treeBuilder: GoEscapeAnalysisTreeBuilder,
) : ColoredTreeCellRenderer() {
    init {
        accessibleContext?.accessibleName = "GoEscapeAnalysisTreeRenderer"
    }

    override fun customizeCellRenderer(
        tree: JTree,
        value: Any?,
        selected: Boolean,
        expanded: Boolean,
        leaf: Boolean,
        row: Int,
        hasFocus: Boolean,
    ) {
        // Nodes that are not DefaultMutableTreeNode, or that have no user object, are left blank.
        val treeNode = (value as? DefaultMutableTreeNode) ?: return
        val userObject = treeNode.userObject ?: return

        when (userObject) {
            is DirectoryNodeData -> {
                icon = AllIcons.Nodes.Package
                // Falls back to the directory path when the package name is empty.
                append(userObject.packageName.ifEmpty { userObject.path })
                appendCategorySummary(treeNode)
            }
            is EscapeFileNodeData -> {
                // The icon is looked up from the file type registered for the file name.
                val fileType = FileTypeManager.getInstance().getFileTypeByFileName(userObject.fileName)
                icon = fileType.icon
                append(userObject.fileName)
                appendCategorySummary(treeNode)
            }
            is TypeNodeData -> {
                icon = AllIcons.Nodes.Class
                append(userObject.name)
                appendCategorySummary(treeNode)
            }
            is FunctionNodeData -> {
                val parent = treeNode.parent as? DefaultMutableTreeNode
                val parentData = parent?.userObject
                // The method icon is chosen only when the direct parent is a type node; functions
                // anywhere else get the plain function icon.
                icon = if (parentData is TypeNodeData) AllIcons.Nodes.Method else AllIcons.Nodes.Function
                append(userObject.name)
                appendCategorySummary(treeNode)
            }
            is CategoryNodeData -> {
                icon = categoryIcon(userObject.category)
                append(userObject.category)
                // Counts direct children only. A category with no children shows just its name.
                val childCount = treeNode.childCount
                if (childCount > 0) {
                    append(
                        "  $childCount",
                        SimpleTextAttributes.GRAYED_ATTRIBUTES,
                    )
                }
            }
            is DetailNodeData -> {
                val parent = treeNode.parent as? DefaultMutableTreeNode
                val parentData = parent?.userObject

                // Under a category node, the icon and category label would repeat the parent, so
                // they are omitted. Elsewhere, such as directly under a function, the detail
                // carries its own category icon and grayed label.
                if (parentData is CategoryNodeData) {
                    append("${userObject.line} ", SimpleTextAttributes.GRAYED_ATTRIBUTES)
                    append(userObject.name)
                } else {
                    icon = categoryIcon(userObject.category)
                    append("${userObject.line} ", SimpleTextAttributes.GRAYED_ATTRIBUTES)
                    append(userObject.name)
                    append(
                        "  ${userObject.category}",
                        SimpleTextAttributes.GRAYED_ATTRIBUTES,
                    )
                }
            }
        }
    }

    private fun appendCategorySummary(treeNode: DefaultMutableTreeNode) {
        // Counts are recomputed from the node's subtree on each render call. An empty summary
        // appends nothing, not even the separating spaces.
        val counts = treeBuilder.countCategories(treeNode)
        val summary = treeBuilder.formatCategorySummary(counts)
        if (summary.isNotEmpty()) {
            append("  $summary", SimpleTextAttributes.GRAYED_ATTRIBUTES)
        }
    }
}
