// Stand-in for the IDE platform's file types; not the real implementation.
package com.intellij.openapi.fileTypes

import com.intellij.openapi.components.service
import com.selradex.GoFileType
import javax.swing.Icon

interface FileType {
  val name: String
  val defaultExtension: String
  val icon: Icon?
}

class PlainTextFileType private constructor() : FileType {
  override val name = "PLAIN_TEXT"
  override val defaultExtension = "txt"
  override val icon: Icon? = null

  companion object {
    @JvmField val INSTANCE = PlainTextFileType()
  }
}

/** Knows the Go file type (`*.go`); every other name is plain text. */
class FileTypeManager {
  /**
   * Where no registered type matches, the IDE gives UnknownFileType, not plain text.
   */
  fun getFileTypeByFileName(fileName: CharSequence): FileType =
    if (fileName.endsWith("." + GoFileType.INSTANCE.defaultExtension)) GoFileType.INSTANCE else PlainTextFileType.INSTANCE

  companion object {
    @JvmStatic fun getInstance(): FileTypeManager = service()
  }
}
