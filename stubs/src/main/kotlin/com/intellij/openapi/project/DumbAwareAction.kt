// Stand-in for the IDE platform's actions that run while indexing; not the real implementation.
package com.intellij.openapi.project

import com.intellij.openapi.actionSystem.AnAction
import java.util.function.Supplier
import javax.swing.Icon

/** The stand-in never indexes, so this is any action. */
abstract class DumbAwareAction(text: Supplier<String>, icon: Icon?) : AnAction(text, icon)
