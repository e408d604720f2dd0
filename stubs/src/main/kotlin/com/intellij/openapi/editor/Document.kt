// Stand-in for the IDE platform's documents and editors; not the real implementation.
package com.intellij.openapi.editor

import com.intellij.openapi.editor.markup.MarkupModel
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolder
import com.intellij.openapi.util.UserDataHolderBase

/** Text with line lookup; each change raises the modification stamp. */
class Document(initialText: CharSequence) : UserDataHolderBase() {
  var text: String = initialText.toString()
    private set
  private var lineStarts = computeLineStarts()

  var modificationStamp: Long = 0
    private set

  val charsSequence: CharSequence get() = text
  val textLength: Int get() = text.length
  val lineCount: Int get() = if (text.isEmpty()) 0 else lineStarts.size

  fun getLineStartOffset(line: Int): Int = lineStarts[checkLine(line)]

  /** The offset of the line's end, before its line break. */
  fun getLineEndOffset(line: Int): Int = if (checkLine(line) + 1 < lineStarts.size) lineStarts[line + 1] - 1 else text.length

  fun getLineNumber(offset: Int): Int = lineStarts.indexOfLast { it <= offset }.coerceAtLeast(0)

  /**
   * Needs no write action here, unlike the IDE's documents, which require one for every change.
   */
  fun setText(newText: CharSequence) {
    text = newText.toString()
    lineStarts = computeLineStarts()
    modificationStamp++
  }

  private fun checkLine(line: Int): Int = line.also { if (it !in 0..maxOf(0, lineCount - 1)) throw IndexOutOfBoundsException("Wrong line: $it") }

  private fun computeLineStarts(): IntArray = (listOf(0) + text.indices.filter { text[it] == '\n' }.map { it + 1 }).toIntArray()
}

class CaretModel {
  @Volatile
  var offset: Int = 0
    private set

  fun moveToOffset(offset: Int) { this.offset = offset }
}

interface EditorGutter

interface Editor : UserDataHolder {
  val document: Document
  val project: Project?
  val caretModel: CaretModel
  val markupModel: MarkupModel
  val gutter: EditorGutter
}
