// Stand-in for the IDE platform's tool-window contents; not the real implementation.
package com.intellij.ui.content

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.service
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.UserDataHolderBase
import java.util.EventObject
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JComponent

class Content internal constructor(component: JComponent?, var displayName: String?) : UserDataHolderBase(), Disposable {
  var isCloseable: Boolean = true
  var manager: ContentManager? = null
    internal set
  private var preferredFocusable: JComponent? = null

  var component: JComponent? = component
    set(value) { field = value; manager?.contentChanged(this) }

  fun setDisposer(disposer: Disposable) = Disposer.register(this, disposer)
  fun setPreferredFocusableComponent(component: JComponent?) { preferredFocusable = component }
  fun getPreferredFocusableComponent(): JComponent? = preferredFocusable ?: component

  override fun dispose() {}
  override fun toString() = "Content($displayName)"
}

class ContentFactory {
  /**
   * isLockable is ignored here, unlike the platform, which uses it to let the tab be pinned.
   */
  fun createContent(component: JComponent?, displayName: String?, isLockable: Boolean): Content = Content(component, displayName)

  companion object {
    @JvmStatic fun getInstance(): ContentFactory = service()
  }
}

class ContentManagerEvent(source: Any, val content: Content, val index: Int, val operation: ContentOperation) : EventObject(source) {
  enum class ContentOperation { add, remove, undefined }
}

interface ContentManagerListener {
  fun contentAdded(event: ContentManagerEvent) {}
  fun contentRemoved(event: ContentManagerEvent) {}
  fun selectionChanged(event: ContentManagerEvent) {}
}

/** An ordered list of contents with one selected; listeners hear of additions, removals and selection changes. */
class ContentManager : Disposable {
  private val list = CopyOnWriteArrayList<Content>()
  private val listeners = CopyOnWriteArrayList<ContentManagerListener>()
  internal var onChange: () -> Unit = {}

  var selectedContent: Content? = null
    private set

  val contents: Array<Content> get() = list.toTypedArray()
  val contentCount: Int get() = list.size

  fun addContentManagerListener(listener: ContentManagerListener) { listeners += listener }
  fun removeContentManagerListener(listener: ContentManagerListener) { listeners -= listener }

  fun getIndexOfContent(content: Content): Int = list.indexOf(content)
  fun getContent(index: Int): Content? = list.getOrNull(index)
  fun findContent(displayName: String): Content? = list.firstOrNull { it.displayName == displayName }

  fun addContent(content: Content) = addContent(content, list.size)

  /** Adds [content] at [index]; the first content added becomes the selected one. */
  fun addContent(content: Content, index: Int) {
    list.add(index.coerceIn(0, list.size), content)
    content.manager = this
    listeners.forEach { it.contentAdded(ContentManagerEvent(this, content, list.indexOf(content), ContentManagerEvent.ContentOperation.add)) }
    if (selectedContent == null) setSelectedContent(content) else onChange()
  }

  /** Removes [content]; when it was selected, its neighbour is selected. Disposes it when [dispose] is set. */
  fun removeContent(content: Content, dispose: Boolean): Boolean {
    val index = list.indexOf(content)
    if (index < 0) return false
    if (selectedContent == content) {
      list.getOrNull(index + 1)?.let { setSelectedContent(it) } ?: list.getOrNull(index - 1)?.let { setSelectedContent(it) }
    }
    list.remove(content)
    if (selectedContent == content) selectedContent = null
    listeners.forEach { it.contentRemoved(ContentManagerEvent(this, content, index, ContentManagerEvent.ContentOperation.remove)) }
    content.manager = null
    if (dispose) Disposer.dispose(content)
    onChange()
    return true
  }

  /** Deselects the selected content (a `remove` selection event), then selects [content] (an `add` one). */
  fun setSelectedContent(content: Content) {
    if (selectedContent == content || content !in list) return
    selectedContent?.let { old ->
      listeners.forEach { it.selectionChanged(ContentManagerEvent(this, old, list.indexOf(old), ContentManagerEvent.ContentOperation.remove)) }
    }
    selectedContent = content
    listeners.forEach { it.selectionChanged(ContentManagerEvent(this, content, list.indexOf(content), ContentManagerEvent.ContentOperation.add)) }
    onChange()
  }

  internal fun contentChanged(content: Content) { if (content == selectedContent) onChange() }

  override fun dispose() {
    list.toList().forEach { removeContent(it, true) }
  }
}
