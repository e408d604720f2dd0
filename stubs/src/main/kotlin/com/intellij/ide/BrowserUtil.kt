// Stand-in for the IDE platform's browser launcher; not the real implementation.
package com.intellij.ide

import java.util.concurrent.CopyOnWriteArrayList

/** Records the URLs it is asked to open; the stand-in starts no browser. */
object BrowserUtil {
  val browsedUrls: MutableList<String> = CopyOnWriteArrayList()

  @JvmStatic
  fun browse(url: String) { browsedUrls += url }
}
