// Stand-in for the IDE platform's UI scaling, borders and HTML kits (thin wrappers of Swing); not the real implementation.
package com.intellij.util.ui

import java.awt.Color
import javax.swing.border.Border
import javax.swing.border.EmptyBorder
import javax.swing.border.MatteBorder
import javax.swing.text.html.HTMLEditorKit

/** The stand-in draws at scale 1. */
object JBUI {
  @JvmStatic fun scale(i: Int): Int = i

  object Borders {
    @JvmStatic fun customLine(color: Color, top: Int, left: Int, bottom: Int, right: Int): Border = MatteBorder(top, left, bottom, right, color)
    @JvmStatic fun empty(): Border = EmptyBorder(0, 0, 0, 0)
    @JvmStatic fun empty(all: Int): Border = EmptyBorder(all, all, all, all)
  }
}

class HTMLEditorKitBuilder {
  fun build(): HTMLEditorKit = HTMLEditorKit()
}
