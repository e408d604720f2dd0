// Stand-in for the IDE platform's tool-window events; not the real implementation.
package com.intellij.openapi.wm.ex

import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.util.messages.Topic
import java.util.EventListener

interface ToolWindowManagerListener : EventListener {
  fun toolWindowsRegistered(ids: List<String>, toolWindowManager: ToolWindowManager) {}
  fun toolWindowShown(toolWindow: ToolWindow) {}
  fun stateChanged(toolWindowManager: ToolWindowManager) {}

  companion object {
    @JvmField
    val TOPIC = Topic("tool window events", ToolWindowManagerListener::class.java)
  }
}
