// Stand-in for the IDE platform's frontend action dispatch; not the real implementation.
package com.jetbrains.rdclient.actions.base

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.rdclient.actions.ActionCallStrategy

/** Lets a plug-in choose how a frontend action that the backend would handle is called. */
abstract class BackendDelegatingActionCustomization {
  open fun isAvailable(dataContext: DataContext): Boolean = false

  open fun getActionCallStrategy(dataContext: DataContext, frontendActionId: String): ActionCallStrategy? = null

  companion object {
    @JvmField
    val EP_NAME = ExtensionPointName<BackendDelegatingActionCustomization>("com.intellij.rdclient.backendDelegatingActionCustomization")
  }
}
