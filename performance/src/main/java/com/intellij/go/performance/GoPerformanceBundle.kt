/*
 * Looks up messages in the messages.GoPerformanceBundle resource bundle and fills their
 * parameters.
 */
package com.intellij.go.performance

import com.intellij.DynamicBundle

object GoPerformanceBundle : DynamicBundle("messages.GoPerformanceBundle") {
  @JvmStatic
  fun message(key: String, vararg params: Any?): String = getMessage(key, *params)
}
