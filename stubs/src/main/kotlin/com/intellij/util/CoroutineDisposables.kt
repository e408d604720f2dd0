// Stand-in for the IDE platform's coroutine utilities; not the real implementation.
package com.intellij.util

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/** A disposable that is disposed when the scope ends. */
fun CoroutineScope.asDisposable(): Disposable {
  val disposable = Disposer.newDisposable("scope")
  coroutineContext[Job]!!.invokeOnCompletion { Disposer.dispose(disposable) }
  return disposable
}
