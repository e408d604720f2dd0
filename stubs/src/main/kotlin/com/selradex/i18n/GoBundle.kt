// Stand-in for the Go language layer's message bundle; not the real implementation.
package com.selradex.i18n

import com.intellij.DynamicBundle

object GoBundle : DynamicBundle("messages.GoBundle") {
  @JvmStatic fun message(key: String, vararg params: Any?): String = getMessage(key, *params)
}
