// Stand-in for the IDE platform's project frame; not the real implementation.
package com.intellij.openapi.wm

import com.intellij.openapi.actionSystem.impl.ActionButton
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.ex.ToolWindowManagerListener
import com.intellij.toolWindow.ToolWindowToolbar
import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.GraphicsEnvironment
import java.util.concurrent.ConcurrentHashMap
import javax.swing.JFrame
import javax.swing.JPanel

/**
 * One frame per project: a left tool-window toolbar with a button per tool window (named by its id) and, in the
 * middle, the tool window that was shown last.
 */
class WindowManager {
  private val frames = ConcurrentHashMap<Project, JFrame>()

  /** The project's frame, made on first request; none without a display. */
  fun getFrame(project: Project): JFrame? {
    if (GraphicsEnvironment.isHeadless() || project.isDisposed) return null
    // Builds a frame on first request, unlike the platform's WindowManager, which never builds one
    // here and gives null for a project with no open window.
    return frames.getOrPut(project) { createFrame(project) }
  }

  private fun createFrame(project: Project): JFrame {
    val manager = ToolWindowManager.getInstance(project)
    val toolbar = ToolWindowToolbar(ToolWindowAnchor.LEFT)
    val center = JPanel(BorderLayout())
    fun addButton(id: String) = toolbar.add(ActionButton(id) { manager.getToolWindow(id)?.activate(null) })
    manager.toolWindowIds.forEach(::addButton)
    val frame = JFrame(project.name).apply {
      contentPane.add(toolbar, BorderLayout.WEST)
      contentPane.add(center, BorderLayout.CENTER)
      size = Dimension(1000, 700)
    }
    project.messageBus.connect(project).subscribe(ToolWindowManagerListener.TOPIC, object : ToolWindowManagerListener {
      override fun toolWindowsRegistered(ids: List<String>, toolWindowManager: ToolWindowManager) {
        ids.forEach(::addButton)
        toolbar.revalidate()
      }

      override fun toolWindowShown(toolWindow: ToolWindow) {
        center.removeAll()
        center.add(toolWindow.component, BorderLayout.CENTER)
        center.revalidate()
      }
    })
    Disposer.register(project) { frames.remove(project)?.dispose() }
    return frame
  }

  companion object {
    @JvmStatic fun getInstance(): WindowManager = service()
  }
}
