// Stand-in for the IDE platform's icon set: placeholder images, one solid shape each; not the real implementation.
package com.intellij.icons

import com.intellij.openapi.util.IconLoader
import javax.swing.Icon

private fun load(name: String): Icon = IconLoader.getIcon("/icons/allIcons/$name.png", AllIcons::class.java)

object AllIcons {
  object Actions {
    @JvmField val Rerun = load("rerun")
    @JvmField val Expandall = load("expandAll")
    @JvmField val Collapseall = load("collapseAll")
  }

  object Nodes {
    @JvmField val Package = load("package")
    @JvmField val Class = load("class")
    @JvmField val Method = load("method")
    @JvmField val Function = load("function")
  }
}
