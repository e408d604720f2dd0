/*
 * Gives each kind of finding its look: a color, an underline or box effect, and an icon.
 */
package com.intellij.go.performance.escapeAnalysis.events

import com.intellij.openapi.editor.markup.EffectType
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.util.IconLoader
import com.intellij.ui.JBColor
import java.awt.Color
import java.awt.Font
import javax.swing.Icon

enum class GoEscapeAnalysisEventPresentation(rgb: Int, val effectType: EffectType) {
  EscapeToHeap(0xD93025, EffectType.WAVE_UNDERSCORE),
  MovedToHeap(0xE37400, EffectType.BOXED),
  LeakParam(0x8E44AD, EffectType.WAVE_UNDERSCORE),
  CanInline(0x188038, EffectType.LINE_UNDERSCORE),
  InliningCall(0x1A73E8, EffectType.LINE_UNDERSCORE),
  Other(0x80868B, EffectType.LINE_UNDERSCORE);

  /**
   * JBColor uses the given color in light themes and a brighter version of it in dark themes.
   */
  val color: Color = JBColor(Color(rgb), Color(rgb).brighter())
  /**
   * The icon is loaded on first use from a path built from the entry's name, e.g.
   * /icons/escapeAnalysis/CanInline.png.
   */
  val icon: Icon by lazy { IconLoader.getIcon("/icons/escapeAnalysis/$name.png", GoEscapeAnalysisEventPresentation::class.java) }
  /**
   * Each access builds new attributes that set only the effect color and type, with no foreground
   * or background.
   */
  val textAttributes: TextAttributes get() = TextAttributes(null, null, color, effectType, Font.PLAIN)
}
