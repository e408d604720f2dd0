// Stand-in for the IDE platform's settings store; not the real implementation.
package com.intellij.ide.util

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap

/** Named string values kept for the running application (or one project). */
class PropertiesComponent {
  /**
   * Held only in memory; the platform's store also saves values with the IDE settings.
   */
  private val values = ConcurrentHashMap<String, String>()

  fun getValue(name: String): String? = values[name]
  fun getValue(name: String, defaultValue: String): String = values[name] ?: defaultValue
  fun isValueSet(name: String): Boolean = values.containsKey(name)
  fun unsetValue(name: String) { values.remove(name) }
  fun setValue(name: String, value: String?) { if (value == null) values.remove(name) else values[name] = value }
  fun setValue(name: String, value: Boolean) = setValue(name, value.toString())
  fun getBoolean(name: String, defaultValue: Boolean = false): Boolean = values[name]?.toBoolean() ?: defaultValue
  fun getLong(name: String, defaultValue: Long): Long = values[name]?.toLongOrNull() ?: defaultValue

  companion object {
    @JvmStatic fun getInstance(): PropertiesComponent = service()
    @JvmStatic fun getInstance(project: Project): PropertiesComponent = project.getService(PropertiesComponent::class.java)
  }
}
