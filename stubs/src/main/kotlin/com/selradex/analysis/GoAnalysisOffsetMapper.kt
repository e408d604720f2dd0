// Stand-in for the Go language layer's compiler-position mapping; not the real implementation.
package com.selradex.analysis

class GoAnalysisOffsetMapper(private val text: CharSequence) {
  /** The offset of the 0-based [byteColumn] on the line [lineStartOffset]..[lineEndOffset], at most the line end. */
  fun toDocumentOffset(lineStartOffset: Int, lineEndOffset: Int, byteColumn: Int): Int {
    var offset = lineStartOffset
    var bytes = 0
    while (offset < lineEndOffset && bytes < byteColumn) {
      val cp = Character.codePointAt(text, offset)
      bytes += when { cp < 0x80 -> 1; cp < 0x800 -> 2; cp < 0x10000 -> 3; else -> 4 }
      offset += Character.charCount(cp)
    }
    return offset
  }
}
