// Stand-in for the IDE platform's toolbar buttons; not the real implementation.
package com.intellij.openapi.actionSystem.impl

import javax.swing.JButton

/** A toolbar button; its accessible name is its text. */
class ActionButton(text: String, onClick: () -> Unit) : JButton(text) {
  init {
    addActionListener { onClick() }
  }
}
