/*
 * Paints a Go file's findings into an editor: colored range highlights using each category's text
 * attributes, and one gutter icon per line. The findings come from the GoEscapeAnalysisState
 * stored on the PSI file. Nothing is drawn if that state is stale or the document has changed
 * since the findings were placed. Every highlighter added here is tagged with GUTTER_ICON, so
 * range highlights and icons can be removed separately and highlighters added by others are left
 * alone. Clicking a gutter icon asks GoEscapeAnalysisService to navigate, using the text of the
 * line's first finding.
 */
package com.intellij.go.performance.escapeAnalysis.editor.highlighting

import com.intellij.go.performance.escapeAnalysis.GoEscapeAnalysisService
import com.intellij.go.performance.escapeAnalysis.GoEscapeAnalysisState.Allocation
import com.intellij.go.performance.escapeAnalysis.GoEscapeAnalysisStateKey
import com.intellij.go.performance.escapeAnalysis.categoryNameToEventType
import com.intellij.go.performance.escapeAnalysis.events.GoEscapeAnalysisEventType
import com.intellij.go.performance.escapeAnalysis.goCompilerPositionToOffset
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.markup.GutterIconRenderer
import com.intellij.openapi.editor.markup.HighlighterLayer
import com.intellij.openapi.editor.markup.HighlighterTargetArea
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.psi.util.PsiTreeUtil
import com.selradex.psi.GoExpression
import com.selradex.psi.GoFile

/** true on this highlighter's gutter icons, false on its range highlights. */
private val GUTTER_ICON = Key.create<Boolean>("go.escape.analysis.gutter.icon")

@Service(Service.Level.PROJECT)
class GoEscapeAnalysisHighlighter(private val project: Project) {
  /** Each finding gets a highlight (its text as tooltip); each line with findings gets one gutter icon. */
  fun applyHighlightsToFile(psiFile: GoFile, editor: Editor) {
    val state = psiFile.getUserData(GoEscapeAnalysisStateKey.KEY) ?: return
    val document = editor.document
    // Compiler positions only match the document they were computed for, so a changed modification
    // stamp suppresses all drawing.
    if (state.isStale || state.docModStamp != document.modificationStamp) return
    // Old gutter icons are removed first, so calling this again does not put a second icon on a
    // line.
    clearGutterIconsFromFile(editor)
    val markup = editor.markupModel
    // Lines are sorted, and within each line the findings are sorted by column, so the icon and
    // the click action use the leftmost finding.
    for ((line, byColumn) in state.allocations.toSortedMap()) {
      val allocations = byColumn.toSortedMap().values.flatten()
      for (allocation in allocations) {
        // A finding whose position cannot be mapped to the document is skipped.
        val start = goCompilerPositionToOffset(document, allocation.line, allocation.column) ?: continue
        // The compiler's end position (column 1 when its column is missing) is used only if it
        // lies after the start; an end equal to or before the start falls back to rangeEnd.
        val end = allocation.endLine?.let { goCompilerPositionToOffset(document, it, allocation.endColumn ?: 1) }?.takeIf { it > start }
                  ?: rangeEnd(psiFile, start)
        markup.addRangeHighlighter(start, end, HighlighterLayer.WARNING, type(allocation).presentation.textAttributes, HighlighterTargetArea.EXACT_RANGE).apply {
          errorStripeTooltip = allocation.text
          putUserData(GUTTER_ICON, false)
        }
      }
      // The start of the line is mapped separately; if it cannot be mapped, the line keeps its
      // range highlights but gets no icon.
      val lineStart = goCompilerPositionToOffset(document, line, 1) ?: continue
      // A zero-length range with LINES_IN_RANGE attaches the icon to the whole line and adds no
      // text attributes.
      markup.addRangeHighlighter(lineStart, lineStart, HighlighterLayer.WARNING, null, HighlighterTargetArea.LINES_IN_RANGE).apply {
        gutterIconRenderer = LineIcon(allocations)
        putUserData(GUTTER_ICON, true)
      }
    }
  }

  fun clearHighlightsFromFile(editor: Editor) = remove(editor, gutterIcons = false)

  fun clearGutterIconsFromFile(editor: Editor) = remove(editor, gutterIcons = true)

  // Highlighters that carry no tag return null, which equals neither true nor false, so they are
  // never removed here.
  private fun remove(editor: Editor, gutterIcons: Boolean) =
    editor.markupModel.allHighlighters.filter { it.getUserData(GUTTER_ICON) == gutterIcons }.forEach(editor.markupModel::removeHighlighter)

  // A category with no known event type is drawn with the Other look.
  private fun type(allocation: Allocation) = categoryNameToEventType(allocation.category) ?: GoEscapeAnalysisEventType.Other

  /** The end of the expression that starts at [start], else of the token there. */
  private fun rangeEnd(psiFile: GoFile, start: Int): Int {
    // If there is no element at the start offset, the range is empty.
    val token = psiFile.findElementAt(start) ?: return start
    // The nearest GoExpression (the token itself may count) is kept only if it begins exactly at
    // start; e.g. a finding at the & of &p covers the whole &p, but if that expression began
    // earlier only the token is covered.
    val expression = PsiTreeUtil.getParentOfType(token, GoExpression::class.java, false)?.takeIf { it.textRange.startOffset == start }
    return (expression ?: token).textRange.endOffset
  }

  private inner class LineIcon(private val allocations: List<Allocation>) : GutterIconRenderer() {
    /**
     * The icon follows the leftmost finding's type, while the tooltip lists every finding on the
     * line, one per line.
     */
    override val icon = type(allocations.first()).presentation.icon
    override val tooltipText = allocations.joinToString("\n") { it.text }
    override val clickAction = object : AnAction() {
      override fun actionPerformed(e: AnActionEvent) = project.service<GoEscapeAnalysisService>().navigateToLine(allocations.first().text)
    }
  }
}
