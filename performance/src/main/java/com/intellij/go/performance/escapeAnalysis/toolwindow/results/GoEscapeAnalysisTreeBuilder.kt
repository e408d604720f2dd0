/*
 * Builds and refreshes the results tree from parsed findings. The tree nests directory, file,
 * optional type, function, optional category and then one leaf per finding. Items are sorted
 * first, and nodes are shared by equal data, so findings from the same place join one branch.
 * rebuildTree filters by category and search text, replaces the model's root and expands every
 * row. The count helpers read the leaves' categories and turn the counts into a short summary.
 */
package com.intellij.go.performance.escapeAnalysis.toolwindow.results

import com.intellij.go.performance.GoPerformanceBundle
import com.intellij.go.performance.escapeAnalysis.CategoryNodeData
import com.intellij.go.performance.escapeAnalysis.DetailNodeData
import com.intellij.go.performance.escapeAnalysis.DirectoryNodeData
import com.intellij.go.performance.escapeAnalysis.EscapeFileNodeData
import com.intellij.go.performance.escapeAnalysis.FunctionNodeData
import com.intellij.go.performance.escapeAnalysis.KNOWN_CATEGORIES
import com.intellij.go.performance.escapeAnalysis.ParsedItem
import com.intellij.go.performance.escapeAnalysis.TypeNodeData
import com.intellij.go.performance.escapeAnalysis.categoryNameToEventType
import java.nio.file.Path
import javax.swing.JTree
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.DefaultTreeModel
import javax.swing.tree.TreePath

/** Builds the results tree: package, file, type, function (then category when grouped so), finding. */
class GoEscapeAnalysisTreeBuilder {
  enum class TreeGrouping(private val key: String) {
    ALL("go.escape.analysis.grouping.all"),
    CATEGORY("go.escape.analysis.grouping.category");

    override fun toString() = GoPerformanceBundle.message(key)
  }

  fun buildGroupedRoot(items: List<ParsedItem>, grouping: TreeGrouping): DefaultMutableTreeNode {
    val root = DefaultMutableTreeNode()
    // Sorting by directory, file, line and column puts the leaves under each node in source order.
    for (item in items.sortedWith(compareBy({ it.directory }, { it.file }, { it.detail.line }, { it.detail.column }))) {
      // The type level appears only for findings inside a type, and the category level only when
      // grouping by category.
      val path = listOfNotNull(
        DirectoryNodeData(item.directory, item.packageName),
        EscapeFileNodeData(item.file, item.filePath),
        item.typeName?.let(::TypeNodeData),
        FunctionNodeData(item.funcName),
        CategoryNodeData(item.category).takeIf { grouping == TreeGrouping.CATEGORY },
      )
      // Each level reuses a child whose data is equal (these are data classes, so equal values
      // match), or else adds a new child; e.g. two findings in one function share every node down
      // to that function.
      val parent = path.fold(root) { node, data ->
        node.children().asSequence().map { it as DefaultMutableTreeNode }.firstOrNull { it.userObject == data }
        ?: DefaultMutableTreeNode(data).also(node::add)
      }
      // Leaves are created with allowsChildren false, so nothing can be added below a finding.
      parent.add(DefaultMutableTreeNode(item.detail, false))
    }
    return root
  }

  fun expandTargetPackage(tree: JTree, root: DefaultMutableTreeNode, packageDir: String) {
    val packages = root.children().toList().map { it as DefaultMutableTreeNode }
    val name = Path.of(packageDir).fileName?.toString()
    // Matches the last segment of packageDir, e.g. "/work/app/pkg" gives "pkg", against each
    // package's path, and falls back to the first package; with no packages, first() throws.
    val target = packages.firstOrNull { (it.userObject as DirectoryNodeData).path == name } ?: packages.first()
    // Expands every non-leaf node below the chosen package, the package included.
    target.depthFirstEnumeration().toList().filter { !it.isLeaf }.forEach { tree.expandPath(TreePath((it as DefaultMutableTreeNode).path)) }
  }

  fun rebuildTree(
    tree: JTree, model: DefaultTreeModel, allItems: List<ParsedItem>, grouping: TreeGrouping, categories: Set<String>, searchFilter: String,
  ) {
    // An empty or blank search matches every item, since every string contains the empty string.
    val search = searchFilter.trim()
    val items = allItems.filter { item ->
      item.category in categories && listOf(item.detail.name, item.detail.message, item.funcName, item.file).any { it.contains(search, ignoreCase = true) }
    }
    model.setRoot(buildGroupedRoot(items, grouping))
    var row = 0
    // Expanding a row adds the rows below it to rowCount, so the loop goes on until the whole tree
    // is open.
    while (row < tree.rowCount) tree.expandRow(row++)
  }

  fun countCategories(node: DefaultMutableTreeNode): Map<String, Int> =
    node.depthFirstEnumeration().asSequence().mapNotNull { ((it as DefaultMutableTreeNode).userObject as? DetailNodeData)?.category }
      .groupingBy { it }.eachCount()

  /** Such as `2 Heap, 1 Leaks`, in the order of the known categories. */
  fun formatCategorySummary(counts: Map<String, Int>): String =
    counts.entries.sortedBy { KNOWN_CATEGORIES.indexOf(it.key) }
      .joinToString(", ") { (category, count) -> "$count ${categoryNameToEventType(category)?.categoryShortLabel ?: category}" }
}
