// Stand-in for the IDE platform's Swing utilities; not the real implementation.
package com.intellij.ui

import java.awt.Component
import java.awt.Container

object ComponentUtil {
  /** [parent] and its descendants that are of [type], depth first. */
  @JvmStatic
  fun <T : Component> findComponentsOfType(parent: Component?, type: Class<T>): List<T> {
    if (parent == null) return emptyList()
    val own = listOfNotNull(parent.takeIf(type::isInstance)?.let(type::cast))
    return own + ((parent as? Container)?.components.orEmpty().flatMap { findComponentsOfType(it, type) })
  }
}
