// Stand-in for the IDE platform's Compose theme; not the real implementation.
package org.jetbrains.jewel.foundation.theme

/**
 * isDark is a settable field here; in Jewel it is a composable read of the current theme.
 */
object JewelTheme {
  /** The stand-in IDE's theme setting: true for a dark theme. */
  @Volatile
  var isDark: Boolean = false
}
