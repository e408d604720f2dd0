/*
 * Builds the results view for one analysis tab: a card panel that switches between a
 * tree-plus-detail splitter and a raw compiler output console, with toolbar controls above it.
 * Items whose category is enabled for the tab feed the tree. Selecting a leaf records it as the
 * current detail and renders its HTML into the detail pane, whose `nav:` links are parsed back
 * into path, line and column and opened in the editor. Grouping and search changes are only stored
 * in local variables, and the tree is rebuilt from them when the filters callback runs. Tree, link
 * and console navigation all go through buildNavigatable, which prefers a stored offset and
 * otherwise converts the compiler position using the file's document.
 */
package com.intellij.go.performance.escapeAnalysis.toolwindow

import com.intellij.go.performance.escapeAnalysis.DetailNodeData
import com.intellij.go.performance.GoPerformanceBundle
import com.intellij.go.performance.escapeAnalysis.GoEscapeAnalysisService
import com.intellij.go.performance.escapeAnalysis.KNOWN_CATEGORIES
import com.intellij.go.performance.escapeAnalysis.OutputLine
import com.intellij.go.performance.escapeAnalysis.ParsedItem
import com.intellij.go.performance.escapeAnalysis.findOutputFile
import com.intellij.go.performance.escapeAnalysis.goCompilerPositionToOffset
import com.intellij.go.performance.escapeAnalysis.statistics.GoEscapeAnalysisUsageCollector
import com.intellij.go.performance.escapeAnalysis.toolwindow.results.GoEscapeAnalysisConsoleView
import com.intellij.go.performance.escapeAnalysis.toolwindow.results.GoEscapeAnalysisToolbarControls
import com.intellij.go.performance.escapeAnalysis.toolwindow.results.GoEscapeAnalysisTreeBuilder
import com.intellij.go.performance.escapeAnalysis.toolwindow.results.GoEscapeAnalysisTreeBuilder.TreeGrouping
import com.intellij.go.performance.escapeAnalysis.toolwindow.results.GoEscapeAnalysisTreeRenderer
import com.intellij.go.performance.escapeAnalysis.toolwindow.results.createResultsTree
import com.intellij.go.performance.escapeAnalysis.toolwindow.settings.rerunEscapeAnalysis
import com.intellij.icons.AllIcons
import com.intellij.ide.CommonActionsManager
import com.intellij.ide.DefaultTreeExpander
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionToolbar
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.application.runReadActionBlocking
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.pom.Navigatable
import com.intellij.ui.JBColor
import com.intellij.ui.JBSplitter
import com.intellij.ui.TreeSpeedSearch
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.content.Content
import com.intellij.ui.treeStructure.Tree
import com.intellij.util.ui.HTMLEditorKitBuilder
import com.intellij.util.ui.JBUI
import java.awt.BorderLayout
import java.awt.CardLayout
import java.awt.Dimension
import java.util.function.Supplier
import javax.swing.JEditorPane
import javax.swing.JPanel
import javax.swing.event.HyperlinkEvent
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.DefaultTreeModel
import kotlinx.html.body
import kotlinx.html.html
import kotlinx.html.stream.createHTML
import kotlinx.html.style

/** Card identifier for the tree + details view. */
internal const val TREE_CARD = "tree"

/** Card identifier for the raw output view. */
internal const val RAW_CARD = "raw"

/** Key identifying the Go escape analysis tree. */
internal const val TREE_KEY = "GO_ESCAPE_ANALYSIS_TREE"

private const val RESULTS_PANEL_ACCESSIBLE_NAME = "GoEscapeAnalysisResultsPanel"

private const val CARD_PANEL_ACCESSIBLE_NAME = "GoEscapeAnalysisCardPanel"

private const val DETAIL_PANE_ACCESSIBLE_NAME = "GoEscapeAnalysisDetailPane"

/** Stable accessible name for the splitter between the tree panel and the detail pane. */
private const val TREE_SPLITTER_ACCESSIBLE_NAME = "GoEscapeAnalysisTreeSplitter"

/** Stable accessible name for the side action toolbar. */
private const val SIDE_TOOLBAR_ACCESSIBLE_NAME = "GoEscapeAnalysisSideToolbar"

/**
 * Resolve the navigation offset for a link by matching its
 * `(filePath, line, column)` triple against the leaf's own location.
 * Returns null if there is no match.
 */
internal fun navOffsetForLink(
    detail: DetailNodeData?,
    packageDir: String,
    linkPath: String,
    linkLine: Int,
    linkColumn: Int,
): Int? {
  // With no leaf selected there is nothing to match, so the caller computes the offset from the
  // document instead.
  if (detail == null) return null
  // Only a link pointing at the selected leaf's own line and column can reuse its stored offset;
  // links to other flow steps return null here.
  detail.takeIf { it.line == linkLine && it.column == linkColumn }?.let { hit ->
    if (resolveNavPath(packageDir, hit.filePath, hit.isAbsolutePath) == linkPath) {
      // The leaf's path is resolved with the same resolveNavPath used to write the href, so both
      // sides agree: packageDir "/src/p" and relative "a.go" both become "/src/p/a.go".
      return hit.navOffset
    }
  }
  return null
}

/**
 * Escape analysis results panel — composes the tree view, detail pane, console view,
 * and toolbar controls.
 *
 * The tree is the primary view. Selecting an item shows formatted detail information.
 * The console view shows raw compiler output.
 */
class GoEscapeAnalysisResultsPanel(
  private val project: Project,
  private val treeBuilder: GoEscapeAnalysisTreeBuilder,
) {

  /**
   * Builds a new component tree on each call; the returned panel carries the tree under TREE_KEY.
   */
  fun createPanel(
    allItems: List<ParsedItem>,
    snapshotLines: List<OutputLine>,
    snapshotPackageDir: String,
    tabContent: Content,
  ): JPanel {
    val mainPanel = JPanel(BorderLayout()).apply {
      accessibleContext.accessibleName = RESULTS_PANEL_ACCESSIBLE_NAME
    }
    val cardLayout = CardLayout()
    val cardPanel = JPanel(cardLayout).apply {
      accessibleContext.accessibleName = CARD_PANEL_ACCESSIBLE_NAME
    }

    // State
    var currentGrouping = TreeGrouping.ALL
    // Captured by the toolbar callbacks and read only when the tree is rebuilt after a filter
    // change.
    var currentSearch = ""
    // Set only when a detail leaf is selected, and read by the hyperlink listener to reuse that
    // leaf's offset.
    var currentDetail: DetailNodeData? = null

    // Known categories come first, then any others found in the items, with duplicates dropped:
    // known [a, b] and items [b, c] give [a, b, c].
    val allCategories = (KNOWN_CATEGORIES + allItems.map { it.category }).distinct()

    // Build initial tree
    val initialItems = allItems.filter { it.category in selectedCategories(tabContent) }
    // The first build always uses the ALL grouping, matching the initial value of currentGrouping.
    val initialRoot = treeBuilder.buildGroupedRoot(initialItems, currentGrouping)
    // Each leaf's navigatable is wrapped so tree navigation is reported as FROM_TREE; a file that
    // cannot be found yields null.
    val tree = createResultsTree(initialRoot) { data: DetailNodeData ->
      buildNavigatable(
        pkgDir = snapshotPackageDir,
        filePath = data.filePath,
        line = data.line,
        column = data.column,
        isAbsolutePath = data.isAbsolutePath,
        navOffset = data.navOffset,
      )?.let { editorNavigatableFromTree(it) }
    }

    tree.cellRenderer = GoEscapeAnalysisTreeRenderer(treeBuilder)
    TreeSpeedSearch.installOn(tree)
    // Expansion is skipped when the filtered tree is empty.
    if (initialRoot.childCount > 0) {
      treeBuilder.expandTargetPackage(tree, initialRoot, snapshotPackageDir)
    }

    // Detail pane
    val detailPane = JEditorPane().apply {
      accessibleContext.accessibleName = DETAIL_PANE_ACCESSIBLE_NAME
      editorKit = HTMLEditorKitBuilder().build()
      isEditable = false
      text = detailPlaceholderHtml()
      addHyperlinkListener { event ->
        if (event.eventType != HyperlinkEvent.EventType.ACTIVATED) return@addHyperlinkListener
        val href = event.description ?: return@addHyperlinkListener
        // Only links written as `nav:` by the detail builder are handled.
        if (!href.startsWith("nav:")) return@addHyperlinkListener
        // Format: nav:filePath:line:col
        val parts = href.removePrefix("nav:")
        val lastColon = parts.lastIndexOf(':')
        if (lastColon < 0) return@addHyperlinkListener
        val secondLastColon = parts.lastIndexOf(':', lastColon - 1)
        if (secondLastColon < 0) return@addHyperlinkListener
        val navFilePath = parts.substring(0, secondLastColon)
        // A non-numeric line or column drops the click silently.
        val navLine = parts.substring(secondLastColon + 1, lastColon).toIntOrNull() ?: return@addHyperlinkListener
        val navCol = parts.substring(lastColon + 1).toIntOrNull() ?: return@addHyperlinkListener

        val navOffset = navOffsetForLink(currentDetail, snapshotPackageDir, navFilePath, navLine, navCol)
        // The href path was already resolved against the package directory, so it is passed as
        // absolute with an empty package directory.
        buildNavigatable(
          pkgDir = "",
          filePath = navFilePath,
          line = navLine,
          column = navCol,
          isAbsolutePath = true,
          navOffset = navOffset,
        )?.also {
          // Usage is reported only when the target file was found.
          GoEscapeAnalysisUsageCollector.triggerNavigationToEditor(project, GoEscapeAnalysisUsageCollector.NavigationSource.FROM_FLOW)
          it.navigate(true)
        }
      }
    }

    val detailScrollPane = JBScrollPane(detailPane).apply {
      // A single left edge separates the detail pane from the tree.
      border = JBUI.Borders.customLine(
        JBColor.namedColor("Borders.color", JBColor.border()),
        0, 1, 0, 0,
      )
    }

    // Tree selection listener for detail pane
    tree.addTreeSelectionListener { event ->
      val node = event.path?.lastPathComponent as? DefaultMutableTreeNode
      val userObj = node?.userObject
      // Any other node, such as a group node, shows the placeholder instead.
      if (userObj is DetailNodeData) {
        currentDetail = userObj
        detailPane.text = buildDetailHtml(userObj, snapshotPackageDir)
        // Resets the caret so a newly selected detail is shown from its top rather than at the
        // previous scroll position.
        detailPane.caretPosition = 0
      } else {
        detailPane.text = detailPlaceholderHtml()
      }
    }

    // Tree panel with the side toolbar on the left, separated by a right border on the toolbar
    val sideToolbar = createSideToolbar(tree)
    // The side toolbar sits to the left of the tree, with a one-pixel right border as a divider.
    val treeWithToolbar = JPanel(BorderLayout()).apply {
      val toolbarComponent = sideToolbar.component
      toolbarComponent.accessibleContext.accessibleName = SIDE_TOOLBAR_ACCESSIBLE_NAME
      toolbarComponent.border = JBUI.Borders.customLine(
        JBColor.namedColor("Borders.color", JBColor.border()),
        0, 0, 0, 1,
      )
      add(toolbarComponent, BorderLayout.WEST)

      // The scroll pane's border is removed so only the toolbar's border separates the two parts.
      add(JBScrollPane(tree).apply { border = JBUI.Borders.empty() }, BorderLayout.CENTER)
    }

    // Tree panel: tree + detail split
    val treePanel = JBSplitter(false, 0.6f).apply {
      // The splitter is horizontal, and its 0.6 proportion gives the tree 60% of the width.
      accessibleContext.accessibleName = TREE_SPLITTER_ACCESSIBLE_NAME
      firstComponent = treeWithToolbar
      secondComponent = detailScrollPane
      dividerWidth = 1
    }
    // Cards are looked up by TREE_CARD and RAW_CARD when switching between views.
    cardPanel.add(treePanel, TREE_CARD)

    // Console panel: raw compiler output
    val consoleView = GoEscapeAnalysisConsoleView(snapshotLines) { filePath, line, column, isAbsolutePath ->
      navigateToFile(snapshotPackageDir, filePath, line, column, isAbsolutePath)
    }

    // Console navigation resolves paths against the snapshot package directory, with no stored
    // offset and no usage report.
    val consolePanel = JBScrollPane(consoleView).apply {
      border = JBUI.Borders.empty()
    }
    cardPanel.add(consolePanel, RAW_CARD)

    // Toolbar controls
    val treeLabel = GoPerformanceBundle.message("go.escape.analysis.results.view.tree")
    val consoleLabel = GoPerformanceBundle.message("go.escape.analysis.results.view.console")
    // The console starts active when the output had no parsed findings but did have raw lines, so
    // the user still sees something.
    val initialView = if (allItems.isEmpty() && snapshotLines.isNotEmpty())
      consoleLabel else treeLabel
    // The tree changes only in onFiltersChanged, which rebuilds from allItems using the stored
    // grouping and search and the categories currently enabled for the tab.
    val toolbarControls = GoEscapeAnalysisToolbarControls(
      project = project,
      tabContent = tabContent,
      allCategories = allCategories,
      initialView = initialView,
      cardLayout = cardLayout,
      cardPanel = cardPanel,
      onGroupingChanged = { grouping ->
        currentGrouping = grouping
      },
      onSearchChanged = { search ->
        currentSearch = search
      },
      onFiltersChanged = {
        treeBuilder.rebuildTree(
          tree = tree,
          model = tree.model as DefaultTreeModel,
          allItems = allItems,
          grouping = currentGrouping,
          categories = selectedCategories(tabContent),
          searchFilter = currentSearch,
        )
      },
    )

    val toolbar = JPanel(BorderLayout()).apply {
      border = JBUI.Borders.customLine(
        JBColor.namedColor("Borders.color", JBColor.border()),
        0, 0, 1, 0,
      )
      add(toolbarControls, BorderLayout.WEST)
    }

    mainPanel.add(toolbar, BorderLayout.NORTH)
    mainPanel.add(cardPanel, BorderLayout.CENTER)

    // The toolbar controls are disposed together with the tab content.
    Disposer.register(tabContent, toolbarControls)

    // Auto-select the appropriate initial view
    if (allItems.isEmpty() && snapshotLines.isNotEmpty()) {
      cardLayout.show(cardPanel, RAW_CARD)
    } else {
      cardLayout.show(cardPanel, TREE_CARD)
    }

    // Lets code holding only the returned panel retrieve the tree.
    mainPanel.putClientProperty(TREE_KEY, tree)

    return mainPanel
  }

  /**
   * The toolbar is vertical (the false argument) and holds rerun, collapse-all and expand-all
   * actions.
   */
  private fun createSideToolbar(tree: Tree): ActionToolbar {
    val treeExpander = DefaultTreeExpander(tree)
    val commonActions = CommonActionsManager.getInstance()
    val rerunAction = object : DumbAwareAction(
      Supplier { GoPerformanceBundle.message("go.escape.analysis.results.rerun") },
      AllIcons.Actions.Rerun,
    ) {
      override fun actionPerformed(e: AnActionEvent) {
        // The rerun is reported as coming from the tool window before the analysis is restarted.
        GoEscapeAnalysisUsageCollector.triggerRerun(project, GoEscapeAnalysisUsageCollector.Place.TOOL_WINDOW)
        rerunEscapeAnalysis(project)
      }
    }
    val actionGroup = DefaultActionGroup().apply {
      add(rerunAction)
      addSeparator()
      add(commonActions.createCollapseAllAction(treeExpander, tree))
      add(commonActions.createExpandAllAction(treeExpander, tree))
    }
    return ActionManager.getInstance()
      .createActionToolbar("GoEscapeAnalysisSideToolbar", actionGroup, false)
      .apply {
        // Targets the tree so the expand and collapse actions get their context from it.
        targetComponent = tree
        // Buttons are given a square 28-pixel minimum, scaled for the screen density.
        minimumButtonSize = Dimension(JBUI.scale(28), JBUI.scale(28))
      }
  }

  // --- Navigation ---

  private fun navigateToFile(pkgDir: String, filePath: String, line: Int, column: Int, isAbsolutePath: Boolean = false) {
    // Does nothing when the file cannot be found.
    buildNavigatable(pkgDir, filePath, line, column, isAbsolutePath)?.navigate(true)
  }

  // Wraps a navigatable so that navigation from the tree is reported to usage statistics
  private fun editorNavigatableFromTree(delegate: Navigatable): Navigatable {
    // Forwards every call to the delegate, adding only a usage report before navigating.
    return object : Navigatable {
      override fun navigate(requestFocus: Boolean) {
        GoEscapeAnalysisUsageCollector.triggerNavigationToEditor(project, GoEscapeAnalysisUsageCollector.NavigationSource.FROM_TREE)
        delegate.navigate(requestFocus)
      }
      override fun canNavigate(): Boolean = delegate.canNavigate()
      override fun canNavigateToSource(): Boolean = delegate.canNavigateToSource()
    }
  }

  private fun buildNavigatable(
    pkgDir: String,
    filePath: String,
    line: Int,
    column: Int,
    isAbsolutePath: Boolean,
    navOffset: Int? = null,
  ): Navigatable? {
    // Returns null when the output path cannot be mapped to a file, which makes every caller skip
    // navigation.
    val file: VirtualFile = findOutputFile(project, filePath, isAbsolutePath, pkgDir) ?: return null
    return object : Navigatable {
      override fun navigate(requestFocus: Boolean) {
        // A stored offset wins; otherwise the compiler position is converted under a read action
        // at click time, and a file without a document yields null.
        val offset = navOffset ?: runReadActionBlocking {
          FileDocumentManager.getInstance().getDocument(file)?.let { document ->
            goCompilerPositionToOffset(document, line, column)
          }
        }
        val descriptor = if (offset != null) {
          OpenFileDescriptor(project, file, offset)
        } else {
          OpenFileDescriptor(project, file, line - 1, column - 1)
        }
        descriptor.navigate(requestFocus)
      }
      /**
       * The file was already found when this object was built, so navigation is always reported as
       * possible.
       */
      override fun canNavigate(): Boolean = true
      override fun canNavigateToSource(): Boolean = true
    }
  }

  // --- Detail building ---

  private fun detailPlaceholderHtml(): String {
    return createHTML(prettyPrint = false).html {
      body {
        // The placeholder uses a slightly smaller gray font than the 10px detail body.
        style = "font-family: sans-serif; font-size: 9px; padding: 8px; color: gray;"
        +GoPerformanceBundle.message("go.escape.analysis.results.detail.placeholder")
      }
    }
  }

  /**
   * A new builder is created for each selection because it only keeps the package directory used
   * for link paths.
   */
  private fun buildDetailHtml(detail: DetailNodeData, packageDir: String): String {
    // Copies the leaf's fields one by one into the builder's own data type.
    val detailData = GoEscapeAnalysisDetailBuilder.DetailData(
      name = detail.name,
      line = detail.line,
      column = detail.column,
      filePath = detail.filePath,
      originalText = detail.originalText,
      message = detail.message,
      flowChain = detail.flowChain,
      code = detail.code,
      isAbsolutePath = detail.isAbsolutePath,
    )
    return GoEscapeAnalysisDetailBuilder(packageDir).build(detailData)
  }

  // --- Category selection ---

  private fun selectedCategories(tabContent: Content): Set<String> =
    project.service<GoEscapeAnalysisService>().getEnabledCategories(tabContent)
}
