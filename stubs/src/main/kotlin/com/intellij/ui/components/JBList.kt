// Stand-in for the IDE platform's Swing list; not the real implementation.
package com.intellij.ui.components

import javax.swing.JList
import javax.swing.ListModel

open class JBList<E>(model: ListModel<E>) : JList<E>(model)
