// Stand-in for the IDE platform's tool-window stripes; not the real implementation.
package com.intellij.toolWindow

import com.intellij.openapi.wm.ToolWindowAnchor
import javax.swing.BoxLayout
import javax.swing.JPanel

class ToolWindowToolbar(val anchor: ToolWindowAnchor) : JPanel() {
  init {
    layout = BoxLayout(this, BoxLayout.Y_AXIS)
  }
}
