// Stand-in for the IDE platform's Swing components and colours (thin wrappers of Swing); not the real implementation.
package com.intellij.ui

import java.awt.Color
import java.awt.Component
import java.awt.Font
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTree
import javax.swing.UIManager
import javax.swing.tree.TreeCellRenderer

/** A colour with a variant for dark themes (the stand-in has only the light theme). */
open class JBColor(regular: Color, @Suppress("UNUSED_PARAMETER") dark: Color) : Color(regular.rgb) {
  companion object {
    @JvmStatic fun namedColor(name: String, default: Color): Color = UIManager.getColor(name) ?: default
    @JvmStatic fun border(): Color = JBColor(Color(0xD0D0D0), Color(0x3C3F41))
  }
}

/** Two components side by side (or stacked when [vertical]), the first taking [proportion] of the room. */
class JBSplitter(private val vertical: Boolean, private val proportion: Float) : JPanel(null) {
  var dividerWidth: Int = 1
  var firstComponent: Component? = null
    set(value) { field?.let(::remove); field = value?.also { add(it) } }
  var secondComponent: Component? = null
    set(value) { field?.let(::remove); field = value?.also { add(it) } }

  /**
   * The split is fixed at proportion, unlike the platform's JBSplitter, whose divider can be
   * dragged. With width 501 and divider 1 at 0.5, the first gets 250 and the second starts at 251
   * with 250.
   */
  override fun doLayout() {
    val total = (if (vertical) height else width) - dividerWidth
    val first = (total * proportion).toInt()
    if (vertical) {
      firstComponent?.setBounds(0, 0, width, first)
      secondComponent?.setBounds(0, first + dividerWidth, width, total - first)
    }
    else {
      firstComponent?.setBounds(0, 0, first, height)
      secondComponent?.setBounds(first + dividerWidth, 0, total - first, height)
    }
  }
}

class SimpleTextAttributes(val style: Int, val fgColor: Color?) {
  companion object {
    @JvmField val REGULAR_ATTRIBUTES = SimpleTextAttributes(Font.PLAIN, null)
    @JvmField val GRAYED_ATTRIBUTES = SimpleTextAttributes(Font.PLAIN, Color.GRAY)
  }
}

abstract class ColoredTreeCellRenderer : JLabel(), TreeCellRenderer {
  private val fragments = mutableListOf<Pair<String, SimpleTextAttributes>>()

  fun append(fragment: String, attributes: SimpleTextAttributes = SimpleTextAttributes.REGULAR_ATTRIBUTES) { fragments += fragment to attributes }

  fun getCharSequence(mainOnly: Boolean): CharSequence =
    fragments.filter { !mainOnly || it.second === SimpleTextAttributes.REGULAR_ATTRIBUTES }.joinToString("") { it.first }

  abstract fun customizeCellRenderer(tree: JTree, value: Any?, selected: Boolean, expanded: Boolean, leaf: Boolean, row: Int, hasFocus: Boolean)

  override fun getTreeCellRendererComponent(tree: JTree, value: Any?, selected: Boolean, expanded: Boolean, leaf: Boolean, row: Int, hasFocus: Boolean): Component {
    fragments.clear()
    icon = null
    customizeCellRenderer(tree, value, selected, expanded, leaf, row, hasFocus)
    text = fragments.joinToString("", "<html><nobr>", "</nobr></html>") { (s, a) ->
      val escaped = s.replace("&", "&amp;").replace("<", "&lt;").replace(" ", "&nbsp;")
      a.fgColor?.let { "<font color='#%06x'>%s</font>".format(it.rgb and 0xFFFFFF, escaped) } ?: escaped
    }
    isOpaque = selected
    background = UIManager.getColor("Tree.selectionBackground")
    return this
  }
}

/** Typing in the tree selects the first row whose rendered text contains the typed text; a control key starts over. */
class TreeSpeedSearch private constructor(private val tree: JTree) : KeyAdapter() {
  private var typed = ""

  override fun keyTyped(e: KeyEvent) {
    typed = if (e.keyChar.isISOControl()) "" else typed + e.keyChar
    (0 until tree.rowCount).firstOrNull { row ->
      val cell = tree.cellRenderer.getTreeCellRendererComponent(tree, tree.getPathForRow(row).lastPathComponent, false, false, false, row, false)
      typed.isNotEmpty() && (cell as? ColoredTreeCellRenderer)?.getCharSequence(false)?.contains(typed, true) == true
    }?.let(tree::setSelectionRow)
  }

  companion object {
    @JvmStatic fun installOn(tree: JTree): TreeSpeedSearch = TreeSpeedSearch(tree).also(tree::addKeyListener)
  }
}
