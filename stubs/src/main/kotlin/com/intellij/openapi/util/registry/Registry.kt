// Stand-in for the IDE platform's registry; not the real implementation.
package com.intellij.openapi.util.registry

import com.intellij.ide.plugins.PluginDescriptorLoader
import com.intellij.openapi.components.service
import java.util.MissingResourceException

class RegistryValue internal constructor(val key: String, private val defaultValue: String) {
  @Volatile
  private var value: String? = null

  fun asString(): String = value ?: defaultValue
  fun asBoolean(): Boolean = asString().toBoolean()
  fun setValue(newValue: Boolean) { value = newValue.toString() }
  fun setValue(newValue: String) { value = newValue }
  fun resetToDefault() { value = null }
}

/** Holds the keys that plug-ins declare with `registryKey` in plugin.xml, at their default values. */
class Registry {
  private val values = PluginDescriptorLoader.extensions("com.intellij.registryKey").associate {
    val key = it.attributes.getValue("key")
    key to RegistryValue(key, it.attributes["defaultValue"].orEmpty())
  }

  companion object {
    /** An undeclared key is an error, as in the IDE. */
    @JvmStatic
    fun get(key: String): RegistryValue =
      service<Registry>().values[key] ?: throw MissingResourceException("Registry key $key is not declared", Registry::class.java.name, key)

    @JvmStatic
    fun `is`(key: String): Boolean = get(key).asBoolean()
  }
}
