// Stand-in for the IDE platform's progress management; not the real implementation.
package com.intellij.openapi.progress

/** The stand-in runs no progress indicators, so nothing is ever cancelled through them. */
object ProgressManager {
  @JvmStatic
  fun checkCanceled() {}
}
