// Stand-in for the IDE platform's PSI tree utilities; not the real implementation.
package com.intellij.psi.util

import com.intellij.psi.PsiElement

object PsiTreeUtil {
  @JvmStatic
  fun <T : PsiElement> getParentOfType(element: PsiElement?, aClass: Class<T>): T? = getParentOfType(element, aClass, true)

  /** The nearest ancestor of [aClass] (or [element] itself unless [strict]). */
  @JvmStatic
  fun <T : PsiElement> getParentOfType(element: PsiElement?, aClass: Class<T>, strict: Boolean): T? {
    var e = if (strict) element?.parent else element
    while (e != null && !aClass.isInstance(e)) e = e.parent
    return e?.let(aClass::cast)
  }

  /** The nearest ancestor of [aClass], or null when an ancestor of a [stopAt] class comes first. */
  @JvmStatic
  fun <T : PsiElement> getParentOfType(element: PsiElement?, aClass: Class<T>, vararg stopAt: Class<out PsiElement>): T? {
    var e = element?.parent
    while (e != null && !aClass.isInstance(e)) {
      if (stopAt.any { it.isInstance(e) }) return null
      e = e.parent
    }
    return e?.let(aClass::cast)
  }
}
