// Stand-in for the IDE platform's notifications; not the real implementation.
package com.intellij.notification

import com.intellij.ide.plugins.PluginDescriptorLoader
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.util.messages.Topic

enum class NotificationType { INFORMATION, WARNING, ERROR }

class Notification(val groupId: String, val content: String, val type: NotificationType) {
  /** Announces this notification on [Notifications.TOPIC] of [project] (or of the application). */
  fun notify(project: Project?) {
    (project ?: ApplicationManager.getApplication()).messageBus.syncPublisher(Notifications.TOPIC).notify(this)
  }

  override fun toString() = "$type [$groupId] $content"
}

interface Notifications {
  fun notify(notification: Notification)

  companion object {
    @JvmField val TOPIC = Topic("Notifications", Notifications::class.java)
  }
}

class NotificationGroup(val displayId: String) {
  fun createNotification(content: String, type: NotificationType) = Notification(displayId, content, type)
}

/** The notification groups that plugin.xml declares with `notificationGroup`. */
class NotificationGroupManager {
  /**
   * Only id is read; displayType and the other attributes the platform applies are ignored.
   */
  private val groups = PluginDescriptorLoader.extensions("com.intellij.notificationGroup")
    .associate { it.attributes.getValue("id") to NotificationGroup(it.attributes.getValue("id")) }

  fun getNotificationGroup(groupId: String): NotificationGroup = groups[groupId] ?: error("Notification group $groupId is not declared")

  companion object {
    @JvmStatic fun getInstance(): NotificationGroupManager = service()
  }
}
