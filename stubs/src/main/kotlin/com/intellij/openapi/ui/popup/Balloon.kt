// Stand-in for the IDE platform's balloons; not the real implementation.
package com.intellij.openapi.ui.popup

import com.intellij.openapi.Disposable

interface Balloon : Disposable {
  enum class Position { below, above, atLeft, atRight }

  fun hide()
}
