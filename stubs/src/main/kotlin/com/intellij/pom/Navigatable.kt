// Stand-in for the IDE platform's navigation; not the real implementation.
package com.intellij.pom

interface Navigatable {
  fun navigate(requestFocus: Boolean)
  fun canNavigate(): Boolean
  fun canNavigateToSource(): Boolean
}
