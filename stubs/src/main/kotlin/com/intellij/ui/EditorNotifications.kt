// Stand-in for the IDE platform's editor notification bars; not the real implementation.
package com.intellij.ui

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.awt.FlowLayout
import java.util.concurrent.ConcurrentHashMap
import java.util.function.Function
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel

/** Declared in plugin.xml as `editorNotificationProvider`: the bar (if any) to show above a file's editors. */
interface EditorNotificationProvider {
  fun collectNotificationData(project: Project, file: VirtualFile): Function<in FileEditor, out JComponent?>?
}

class EditorNotificationPanel : JPanel(FlowLayout(FlowLayout.LEFT)) {
  private val label = JLabel().also(::add)

  var text: String
    get() = label.text
    set(value) { label.text = value }

  fun createActionLabel(text: String, action: Runnable): JButton = JButton(text).also {
    it.addActionListener { action.run() }
    add(it)
  }
}

class EditorNotifications(private val project: Project) {
  private val bars = ConcurrentHashMap<FileEditor, List<JComponent>>()

  /**
   * Recomputes the bars at once on the calling thread, unlike the platform, which schedules the
   * update and applies it later.
   */
  fun updateNotifications(file: VirtualFile) {
    val providers = ApplicationManager.getApplication().extensions("com.intellij.editorNotificationProvider").filterIsInstance<EditorNotificationProvider>()
    for (editor in FileEditorManager.getInstance(project).allEditors.filter { it.file == file }) {
      bars[editor] = providers.mapNotNull { it.collectNotificationData(project, file)?.apply(editor) }
    }
  }

  fun getNotificationPanels(editor: FileEditor): List<JComponent> = bars[editor].orEmpty()

  companion object {
    @JvmStatic fun getInstance(project: Project): EditorNotifications = project.service()
  }
}
