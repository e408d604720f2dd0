// Stand-in for the IDE platform's project view nodes; not the real implementation.
package com.intellij.ide.projectView.impl.nodes

import com.intellij.openapi.vfs.VirtualFile

/**
 * Holds a VirtualFile; the platform's node holds a PsiDirectory.
 */
class PsiDirectoryNode(val virtualFile: VirtualFile) {
  override fun toString() = virtualFile.name
}
