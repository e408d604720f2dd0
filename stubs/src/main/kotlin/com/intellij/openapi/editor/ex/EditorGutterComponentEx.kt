// Stand-in for the IDE platform's editor gutter; not the real implementation.
package com.intellij.openapi.editor.ex

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.EditorGutter
import com.intellij.openapi.util.Disposer
import javax.swing.JComponent

open class EditorGutterComponentEx : JComponent(), EditorGutter {
  @Volatile
  var rightFreePaintersAreaWidth: Int = 0
    private set

  fun revalidateMarkup() {
    revalidate()
    repaint()
  }

  fun reserveRightFreePaintersAreaWidth(disposable: Disposable, width: Int) {
    rightFreePaintersAreaWidth = width
    Disposer.register(disposable) { if (rightFreePaintersAreaWidth == width) rightFreePaintersAreaWidth = 0 }
  }
}
