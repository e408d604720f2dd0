// Stand-in for the IDE platform's help tooltips; not the real implementation.
package com.intellij.ide

import java.util.function.BooleanSupplier
import javax.swing.JComponent

object HelpTooltip {
  const val MASTER_POPUP_OPEN_CONDITION = "HelpTooltip.masterPopupOpenCondition"

  /** Help tooltips of [component] show only while [condition] holds. */
  @JvmStatic
  fun setMasterPopupOpenCondition(component: JComponent, condition: BooleanSupplier?) =
    component.putClientProperty(MASTER_POPUP_OPEN_CONDITION, condition)
}
