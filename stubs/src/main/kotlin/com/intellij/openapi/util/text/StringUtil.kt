// Stand-in for the IDE platform's string utilities; not the real implementation.
package com.intellij.openapi.util.text

object StringUtil {
  @JvmStatic
  fun collapseWhiteSpace(text: CharSequence): String = text.trim().replace(Regex("""\s+"""), " ")
}
