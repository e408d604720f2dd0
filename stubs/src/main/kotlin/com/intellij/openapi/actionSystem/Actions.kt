// Stand-in for the IDE platform's actions and toolbars; not the real implementation.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.actionSystem.impl.ActionButton
import com.intellij.openapi.components.service
import java.awt.Dimension
import java.util.function.Supplier
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.JPanel

abstract class AnAction(text: Supplier<String>? = null, val icon: Icon? = null) {
  val text: String? = text?.get()
  /**
   * Lacks update, so toolbar buttons are always enabled and shown, unlike the platform's actions.
   */
  abstract fun actionPerformed(e: AnActionEvent)
}

class AnActionEvent(val dataContext: DataContext, val place: String)

open class DefaultActionGroup {
  /** The actions in order; null stands for a separator. */
  val children = mutableListOf<AnAction?>()
  fun add(action: AnAction) { children += action }
  fun addSeparator() { children += null }
}

class ActionToolbar internal constructor(private val place: String, group: DefaultActionGroup, horizontal: Boolean) {
  val component: JComponent = JPanel().apply { layout = BoxLayout(this, if (horizontal) BoxLayout.X_AXIS else BoxLayout.Y_AXIS) }
  var targetComponent: JComponent? = null
  private val buttons = group.children.map { action ->
    if (action == null) Box.createRigidArea(Dimension(6, 6))
    else {
      // This context answers only contextComponent; the platform's toolbar supplies the target
      // component's full data.
      ActionButton(action.text.orEmpty()) { action.actionPerformed(AnActionEvent(DataContext { if (it == "contextComponent") targetComponent else null }, place)) }.apply {
        icon = action.icon
        if (icon != null) text = null
        toolTipText = action.text
        accessibleContext.accessibleName = action.text
      }
    }
  }.onEach(component::add)

  var minimumButtonSize: Dimension = Dimension(0, 0)
    set(value) {
      field = value
      buttons.filterIsInstance<ActionButton>().forEach { it.preferredSize = value; it.maximumSize = value }
    }
}

class ActionManager {
  fun createActionToolbar(place: String, group: DefaultActionGroup, horizontal: Boolean) = ActionToolbar(place, group, horizontal)

  companion object {
    @JvmStatic fun getInstance(): ActionManager = service()
  }
}
