/*
 * Lets comment actions on Go files run speculatively on the frontend while the backend still
 * checks the result. isAvailable requires a registry flag and a Go file in the editor.
 * getActionCallStrategy repeats that check and returns null to opt out.
 */
package com.intellij.go.frontend

import com.selradex.GoFileType
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.util.registry.Registry
import com.jetbrains.rdclient.actions.ActionCallStrategy
import com.jetbrains.rdclient.actions.base.BackendDelegatingActionCustomization

class GoCommentActionCustomization : BackendDelegatingActionCustomization() {

  override fun isAvailable(dataContext: DataContext): Boolean {
    if (!Registry.`is`("go.frontend.speculative.actions.enabled")) return false

    // Returns false when the context has no editor or the editor's document has no backing file.
    val virtualFile =
      CommonDataKeys.EDITOR.getData(dataContext)
        ?.document
        ?.let { FileDocumentManager.getInstance().getFile(it) }
        ?: return false

    // The file type is resolved from the file name alone, through FileTypeManager.
    return FileTypeManager.getInstance().getFileTypeByFileName(virtualFile.nameSequence) == GoFileType.INSTANCE
  }

  override fun getActionCallStrategy(dataContext: DataContext, frontendActionId: String): ActionCallStrategy? {
    if (!isAvailable(dataContext)) return null

    return ActionCallStrategy.FrontendSpeculativeWithBackendCheck
  }
}
