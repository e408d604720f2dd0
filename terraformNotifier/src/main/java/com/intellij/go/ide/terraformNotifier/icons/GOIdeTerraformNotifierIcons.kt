/*
 * Holds the badge icon loaded by IconLoader; tests find badged rows by comparing label icons
 * against it by identity.
 */
package com.intellij.go.ide.terraformNotifier.icons

import com.intellij.openapi.util.IconLoader
import javax.swing.Icon

object GOIdeTerraformNotifierIcons {
  /** Placeholder art: a plain purple square. */
  @JvmField
  val TerraformPromo: Icon = IconLoader.getIcon("/icons/terraformPromo.png", GOIdeTerraformNotifierIcons::class.java)
}
