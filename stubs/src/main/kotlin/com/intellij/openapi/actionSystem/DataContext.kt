// Stand-in for the IDE platform's data context; not the real implementation.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

fun interface DataContext {
  fun getData(dataId: String): Any?

  companion object {
    @JvmField val EMPTY_CONTEXT = DataContext { null }
  }
}

class DataKey<T> private constructor(val name: String) {
  @Suppress("UNCHECKED_CAST")
  fun getData(dataContext: DataContext): T? = dataContext.getData(name) as T?

  companion object {
    // A new key per call, unlike the platform, which reuses one key per name; lookups here match
    // names only.
    @JvmStatic fun <T> create(name: String): DataKey<T> = DataKey(name)
  }
}

object CommonDataKeys {
  @JvmField val PROJECT: DataKey<Project> = DataKey.create("project")
  @JvmField val EDITOR: DataKey<Editor> = DataKey.create("editor")
  @JvmField val VIRTUAL_FILE: DataKey<VirtualFile> = DataKey.create("virtualFile")
}

object SimpleDataContext {
  /** A context that holds just [value] under [key]. */
  @JvmStatic fun <T> getSimpleContext(key: DataKey<T>, value: T): DataContext = DataContext { if (it == key.name) value else null }
}
