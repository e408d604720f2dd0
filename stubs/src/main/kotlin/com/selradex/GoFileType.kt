// Stand-in for the Go language layer's file type; not the real implementation.
package com.selradex

import com.intellij.openapi.fileTypes.FileType
import javax.swing.Icon

class GoFileType private constructor() : FileType {
  override val name = "Go"
  override val defaultExtension = "go"
  override val icon: Icon? = null

  companion object {
    @JvmField val INSTANCE = GoFileType()
  }
}
