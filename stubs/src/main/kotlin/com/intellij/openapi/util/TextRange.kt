// Stand-in for the IDE platform's text ranges; not the real implementation.
package com.intellij.openapi.util

data class TextRange(val startOffset: Int, val endOffset: Int) {
  fun contains(range: TextRange) = startOffset <= range.startOffset && range.endOffset <= endOffset
}
