// Stand-in for the IDE platform's settings-traversal mode; not the real implementation.
package com.intellij.ide.ui.search

import com.intellij.openapi.components.service

/** Active while the IDE walks every settings page to index it (the host sets it). */
class TraverseUIMode {
  @Volatile
  var isActive: Boolean = false

  companion object {
    @JvmStatic fun getInstance(): TraverseUIMode = service()
  }
}
