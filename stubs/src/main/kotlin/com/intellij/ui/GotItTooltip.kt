// Stand-in for the IDE platform's "got it" tooltips; not the real implementation.
package com.intellij.ui

import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.Disposable
import com.intellij.openapi.ui.popup.Balloon
import com.intellij.openapi.util.Disposer
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.FlowLayout
import java.awt.Point
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JLayeredPane
import javax.swing.JPanel
import javax.swing.SwingUtilities

/**
 * A balloon shown once per [id]: once marked seen with [gotIt] it can't show again. It sits in the popup layer of the
 * component's window; its buttons run their action and close it, and closing it disposes it.
 */
class GotItTooltip(val id: String, val text: String, parentDisposable: Disposable) : Disposable {
  private val seenKey = "got.it.tooltip.$id"
  private var header: String? = null
  private var buttonLabel = "Got It"
  private var secondaryLabel: String? = null
  private var action: () -> Unit = {}
  private var position = Balloon.Position.below
  private var popup: JComponent? = null

  init {
    Disposer.register(parentDisposable, this)
  }

  fun canShow(): Boolean = !PropertiesComponent.getInstance().getBoolean(seenKey, false)
  fun gotIt() = PropertiesComponent.getInstance().setValue(seenKey, true)
  fun withHeader(header: String) = apply { this.header = header }
  fun withButtonLabel(label: String) = apply { buttonLabel = label }
  fun withSecondaryButton(label: String) = apply { secondaryLabel = label }
  fun withGotItButtonAction(action: () -> Unit) = apply { this.action = action }
  fun withPosition(position: Balloon.Position) = apply { this.position = position }

  /**
   * This shows the balloon even when canShow() is false, unlike the IDE's GotItTooltip, which
   * shows nothing once it has been marked seen.
   */
  fun show(component: JComponent, pointProvider: (Component, Balloon) -> Point) {
    val layeredPane = SwingUtilities.getRootPane(component)?.layeredPane ?: return
    val balloon = object : Balloon {
      override fun hide() = Disposer.dispose(this@GotItTooltip)
      override fun dispose() = hide()
    }
    fun button(label: String, onClick: () -> Unit) = JButton(label).apply { addActionListener { onClick(); balloon.hide() } }
    val buttons = JPanel(FlowLayout(FlowLayout.LEFT)).apply {
      isOpaque = false
      add(button(buttonLabel, action))
      secondaryLabel?.let { add(button(it) {}) }
    }
    val panel = JPanel(BorderLayout(0, 6)).apply {
      name = "GotItTooltip:$id"
      background = Color(0x2E, 0x55, 0xA3)
      border = BorderFactory.createEmptyBorder(8, 10, 8, 10)
      header?.let { add(JLabel("<html><b>$it</b></html>").apply { foreground = Color.WHITE }, BorderLayout.NORTH) }
      add(JLabel("<html><body style='width:240px'>$text</body></html>").apply { foreground = Color.WHITE }, BorderLayout.CENTER)
      add(buttons, BorderLayout.SOUTH)
      size = preferredSize
    }
    val at = SwingUtilities.convertPoint(component, pointProvider(component, balloon), layeredPane)
    val wanted = when (position) {
      Balloon.Position.atRight -> Point(at.x + 8, at.y - panel.height / 2)
      Balloon.Position.atLeft -> Point(at.x - panel.width - 8, at.y - panel.height / 2)
      Balloon.Position.above -> Point(at.x - panel.width / 2, at.y - panel.height - 8)
      Balloon.Position.below -> Point(at.x - panel.width / 2, at.y + 8)
    }
    // Kept inside the window, as popups are.
    panel.setLocation(wanted.x.coerceIn(0, maxOf(0, layeredPane.width - panel.width)), wanted.y.coerceIn(0, maxOf(0, layeredPane.height - panel.height)))
    layeredPane.add(panel, JLayeredPane.POPUP_LAYER)
    layeredPane.repaint()
    popup = panel
  }

  override fun dispose() {
    val shown = popup ?: return
    popup = null
    shown.parent?.let { it.remove(shown); it.repaint() }
  }
}
