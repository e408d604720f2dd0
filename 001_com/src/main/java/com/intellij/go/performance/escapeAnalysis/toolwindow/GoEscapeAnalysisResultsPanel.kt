package com.intellij.go.performance.escapeAnalysis.toolwindow

import com.intellij.go.performance.escapeAnalysis.DetailNodeData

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
  if (detail == null) return null
  // Only the leaf's own location can match. A link to any other flow step returns null, even if
  // that step is valid.
  detail.takeIf { it.line == linkLine && it.column == linkColumn }?.let { hit ->
    if (resolveNavPath(packageDir, hit.filePath, hit.isAbsolutePath) == linkPath) {
      return hit.navOffset
    }
  }
  return null
}
