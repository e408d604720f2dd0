// Stand-in for the IDE platform's file editors; not the real implementation.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.pom.Navigatable
import com.intellij.ui.EditorNotifications
import com.intellij.util.messages.Topic
import java.util.EventListener
import java.util.concurrent.ConcurrentHashMap

interface FileEditor {
  val file: VirtualFile?
}

class TextEditor(override val file: VirtualFile, val editor: Editor) : FileEditor

interface FileEditorManagerListener : EventListener {
  fun fileOpened(source: FileEditorManager, file: VirtualFile) {}
  fun fileClosed(source: FileEditorManager, file: VirtualFile) {}

  companion object {
    @JvmField
    val FILE_EDITOR_MANAGER = Topic("file editor events", FileEditorManagerListener::class.java)
  }
}

/** The project's open editors, one text editor a file, over the file's shared document. */
class FileEditorManager(private val project: Project) {
  private val editors = LinkedHashMap<VirtualFile, TextEditor>()

  val allEditors: Array<FileEditor> get() = synchronized(editors) { editors.values.toTypedArray() }
  val openFiles: Array<VirtualFile> get() = synchronized(editors) { editors.keys.toTypedArray() }

  @Volatile
  var selectedTextEditor: Editor? = null
    private set

  /** Opens (or selects) the file's editor; a newly opened file is announced on [FileEditorManagerListener.FILE_EDITOR_MANAGER] and gets its notification bars. */
  fun openFile(file: VirtualFile, focusEditor: Boolean = true): Array<FileEditor> {
    val document = FileDocumentManager.getInstance().getDocument(file) ?: return emptyArray()
    var opened = false
    val textEditor = synchronized(editors) {
      editors.getOrPut(file) { opened = true; TextEditor(file, EditorImpl(document, project)) }
    }
    selectedTextEditor = textEditor.editor
    if (opened) {
      project.messageBus.syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER).fileOpened(this, file)
      EditorNotifications.getInstance(project).updateNotifications(file)
    }
    return arrayOf(textEditor)
  }

  fun closeFile(file: VirtualFile) {
    val closed = synchronized(editors) { editors.remove(file) } ?: return
    if (selectedTextEditor == closed.editor) selectedTextEditor = allEditors.lastOrNull()?.let { (it as TextEditor).editor }
    project.messageBus.syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER).fileClosed(this, file)
  }

  fun getSelectedEditor(file: VirtualFile): FileEditor? = synchronized(editors) { editors[file] }

  companion object {
    @JvmStatic fun getInstance(project: Project): FileEditorManager = project.service()
  }
}

/** One document per file, read from disk on first request. */
class FileDocumentManager {
  private val documents = ConcurrentHashMap<VirtualFile, Document>()

  /**
   * Decodes every readable non-directory file as UTF-8 and keeps its line separators. The IDE
   * instead uses the file's charset, converts separators to \n and gives null for binary files.
   */
  fun getDocument(file: VirtualFile): Document? =
    if (file.isDirectory || !file.isValid) null else documents.getOrPut(file) { Document(String(file.contentsToByteArray(), Charsets.UTF_8)) }

  fun getCachedDocument(file: VirtualFile): Document? = documents[file]

  fun getFile(document: Document): VirtualFile? = documents.entries.firstOrNull { it.value === document }?.key

  companion object {
    @JvmStatic fun getInstance(): FileDocumentManager = service()
  }
}

/** Opens the file's editor with the caret at an offset (or at a 0-based line and column). */
class OpenFileDescriptor private constructor(val project: Project, val file: VirtualFile, private val offsetOrNull: Int?, val line: Int, val column: Int) : Navigatable {
  constructor(project: Project, file: VirtualFile, offset: Int) : this(project, file, offset, -1, -1)
  constructor(project: Project, file: VirtualFile, line: Int, column: Int) : this(project, file, null, line, column)

  val offset: Int
    get() = offsetOrNull ?: FileDocumentManager.getInstance().getDocument(file)?.let { doc ->
      if (line !in 0 until doc.lineCount) 0 else minOf(doc.getLineStartOffset(line) + maxOf(column, 0), doc.getLineEndOffset(line))
    } ?: 0

  override fun navigate(requestFocus: Boolean) {
    val editor = FileEditorManager.getInstance(project).openFile(file, requestFocus).firstOrNull() as? TextEditor ?: return
    editor.editor.caretModel.moveToOffset(offset)
  }

  override fun canNavigate() = file.isValid
  override fun canNavigateToSource() = file.isValid
}
