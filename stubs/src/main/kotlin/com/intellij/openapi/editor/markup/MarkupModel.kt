// Stand-in for the IDE platform's editor markup (highlighters and gutter icons); not the real implementation.
package com.intellij.openapi.editor.markup

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.util.UserDataHolderBase
import java.awt.Color
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.Icon

enum class EffectType { LINE_UNDERSCORE, WAVE_UNDERSCORE, BOXED }

class TextAttributes(val foregroundColor: Color?, val backgroundColor: Color?, val effectColor: Color?, val effectType: EffectType?, val fontType: Int)

object HighlighterLayer {
  const val WARNING = 4000
}

enum class HighlighterTargetArea { EXACT_RANGE, LINES_IN_RANGE }

/** An icon in the editor's gutter; the host runs [clickAction] when it is clicked. */
abstract class GutterIconRenderer {
  abstract val icon: Icon
  open val tooltipText: String? = null
  open val clickAction: AnAction? = null
}

/**
 * Offsets stay fixed when the document is edited, unlike the IDE's highlighters, which move with
 * the text.
 */
class RangeHighlighter internal constructor(
  val startOffset: Int, val endOffset: Int, val layer: Int, val textAttributes: TextAttributes?, val targetArea: HighlighterTargetArea,
) : UserDataHolderBase() {
  var errorStripeTooltip: Any? = null
  var gutterIconRenderer: GutterIconRenderer? = null
}

class MarkupModel {
  private val highlighters = CopyOnWriteArrayList<RangeHighlighter>()

  val allHighlighters: Array<RangeHighlighter> get() = highlighters.toTypedArray()

  fun addRangeHighlighter(startOffset: Int, endOffset: Int, layer: Int, textAttributes: TextAttributes?, targetArea: HighlighterTargetArea) =
    RangeHighlighter(startOffset, endOffset, layer, textAttributes, targetArea).also { highlighters += it }

  fun removeHighlighter(highlighter: RangeHighlighter) { highlighters -= highlighter }
}
