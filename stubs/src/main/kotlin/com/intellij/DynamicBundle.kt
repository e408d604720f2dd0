// Stand-in for the IDE platform's message bundles; not the real implementation.
package com.intellij

import java.text.MessageFormat
import java.util.Locale
import java.util.ResourceBundle

/** Messages from the properties file at [pathToBundle]; parameters are filled in with [MessageFormat]. */
abstract class DynamicBundle(private val pathToBundle: String) {
  /**
   * Always uses the root locale; the platform's bundle can follow the IDE language.
   */
  private val bundle: ResourceBundle by lazy { ResourceBundle.getBundle(pathToBundle, Locale.ROOT, javaClass.classLoader) }

  fun getMessage(key: String, vararg params: Any?): String {
    val pattern = bundle.getString(key)
    return if (params.isEmpty()) pattern else MessageFormat.format(pattern, *params)
  }
}
