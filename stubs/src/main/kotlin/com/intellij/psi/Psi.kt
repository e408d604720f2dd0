// Stand-in for the IDE platform's PSI; not the real implementation.
package com.intellij.psi

import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VirtualFile
import com.selradex.GoFileType
import com.selradex.psi.GoFile
import java.util.concurrent.ConcurrentHashMap

open class PsiElement : UserDataHolderBase() {
  var parent: PsiElement? = null
  open var textRange: TextRange = TextRange(0, 0)
  open val containingFile: PsiFile? get() = parent?.containingFile
  open val text: String get() = containingFile?.text?.substring(textRange.startOffset, textRange.endOffset).orEmpty()
}

abstract class PsiFile(val virtualFile: VirtualFile) : PsiElement() {
  override val containingFile: PsiFile get() = this
  abstract fun findElementAt(offset: Int): PsiElement?
}

/** One PSI file per Go file (the stand-in parses no other language). */
class PsiManager {
  private val files = ConcurrentHashMap<VirtualFile, PsiFile>()

  fun findFile(file: VirtualFile): PsiFile? {
    // Only Go files get PSI here, unlike the platform, which gives every file a PSI file, plain
    // text at least.
    if (file.fileType != GoFileType.INSTANCE) return null
    val document = FileDocumentManager.getInstance().getDocument(file) ?: return null
    return files.getOrPut(file) { GoFile(file, document) }
  }

  companion object {
    @JvmStatic fun getInstance(project: Project): PsiManager = project.service()
  }
}

class PsiDocumentManager {
  fun getDocument(file: PsiFile): Document? = FileDocumentManager.getInstance().getDocument(file.virtualFile)

  companion object {
    @JvmStatic fun getInstance(project: Project): PsiDocumentManager = project.service()
  }
}
