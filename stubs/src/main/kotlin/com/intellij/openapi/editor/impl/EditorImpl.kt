// Stand-in for the IDE platform's editors; not the real implementation.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.editor.CaretModel
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ex.EditorGutterComponentEx
import com.intellij.openapi.editor.markup.MarkupModel
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolderBase

class EditorImpl(override val document: Document, override val project: Project?) : UserDataHolderBase(), Editor {
  override val caretModel: CaretModel = CaretModel()
  override val markupModel: MarkupModel = MarkupModel()
  override val gutter: EditorGutterComponentEx = EditorGutterComponentEx()
}
