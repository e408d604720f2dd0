// Stand-in for the IDE platform's disposable tree; not the real implementation.
package com.intellij.openapi

fun interface Disposable {
  fun dispose()
}
