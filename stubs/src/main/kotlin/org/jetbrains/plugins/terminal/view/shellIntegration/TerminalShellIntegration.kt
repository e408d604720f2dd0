// Stand-in for the IDE platform's terminal shell integration; not the real implementation.
package org.jetbrains.plugins.terminal.view.shellIntegration

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.util.concurrent.CopyOnWriteArrayList

class TerminalCommandBlock(val executedCommand: String?, val exitCode: Int?)

class TerminalCommandFinishedEvent(val commandBlock: TerminalCommandBlock)

interface TerminalCommandExecutionListener {
  fun commandFinished(event: TerminalCommandFinishedEvent) {}
}

class TerminalShellIntegration {
  private val listeners = CopyOnWriteArrayList<TerminalCommandExecutionListener>()

  val hasCommandExecutionListeners: Boolean get() = listeners.isNotEmpty()

  /** [listener] hears of finished commands until [parentDisposable] is disposed. */
  fun addCommandExecutionListener(parentDisposable: Disposable, listener: TerminalCommandExecutionListener) {
    listeners += listener
    Disposer.register(parentDisposable) { listeners -= listener }
  }

  internal fun commandFinished(event: TerminalCommandFinishedEvent) = listeners.forEach { it.commandFinished(event) }
}
