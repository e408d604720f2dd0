// Stand-in for the IDE platform's disposable tree; not the real implementation.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable
import java.util.IdentityHashMap

object Disposer {
  private val children = IdentityHashMap<Disposable, MutableList<Disposable>>()
  private val disposed = java.util.Collections.newSetFromMap(java.util.WeakHashMap<Disposable, Boolean>())

  fun newDisposable(debugName: String = "newDisposable"): Disposable = object : Disposable {
    override fun dispose() {}
    override fun toString() = debugName
  }

  /** Disposes [child] when [parent] is disposed; a parent that is already disposed disposes it at once. */
  fun register(parent: Disposable, child: Disposable) {
    val disposeNow = synchronized(this) {
      if (parent in disposed) true else { children.getOrPut(parent) { mutableListOf() }.add(child); false }
    }
    // Disposes the child at once, unlike the IDE's Disposer, which throws when the parent is
    // already disposed.
    if (disposeNow) dispose(child)
  }

  fun isDisposed(disposable: Disposable): Boolean = synchronized(this) { disposable in disposed }

  /** Disposes the children, newest first, then [disposable] itself; each object once. */
  fun dispose(disposable: Disposable) {
    val kids = synchronized(this) {
      if (!disposed.add(disposable)) return
      children.values.forEach { it.remove(disposable) }
      children.remove(disposable).orEmpty()
    }
    kids.asReversed().forEach { dispose(it) }
    disposable.dispose()
  }
}
