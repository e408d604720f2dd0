// Stand-in for the IDE platform's icon loading; not the real implementation.
package com.intellij.openapi.util

import javax.swing.Icon
import javax.swing.ImageIcon

object IconLoader {
  /** The image resource at [path] next to [aClass]. */
  @JvmStatic
  fun getIcon(path: String, aClass: Class<*>): Icon =
    ImageIcon(aClass.getResource(path) ?: error("Icon resource $path not found"))
}
