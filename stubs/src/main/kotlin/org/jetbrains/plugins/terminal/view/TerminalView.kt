// Stand-in for the IDE platform's terminal; not the real implementation.
package org.jetbrains.plugins.terminal.view

import java.io.File
import javax.swing.JTextArea
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.launch
import org.jetbrains.plugins.terminal.view.shellIntegration.TerminalCommandBlock
import org.jetbrains.plugins.terminal.view.shellIntegration.TerminalCommandExecutionListener
import org.jetbrains.plugins.terminal.view.shellIntegration.TerminalCommandFinishedEvent
import org.jetbrains.plugins.terminal.view.shellIntegration.TerminalShellIntegration

/** A terminal session: each command typed into it runs in `sh -c` in [workingDirectory]; its text shows in [component]. */
class TerminalView(val coroutineScope: CoroutineScope, private val workingDirectory: String?) {
  private val integration = TerminalShellIntegration()
  private val ready = CompletableDeferred<TerminalShellIntegration>()

  val component = JTextArea(12, 60).apply { isEditable = false }

  /** Completed once the shell is ready to report commands. */
  val shellIntegrationDeferred: Deferred<TerminalShellIntegration> get() = ready

  init {
    coroutineScope.launch { ready.complete(integration) }
  }

  /** Types [command] and Enter: runs it, shows its output, then reports it as finished to the shell integration's listeners. */
  fun sendCommand(command: String): Int {
    val process = ProcessBuilder("sh", "-c", command).directory(workingDirectory?.let(::File)).redirectErrorStream(true).start()
    val output = process.inputStream.bufferedReader().readText()
    val exitCode = process.waitFor()
    component.append("$ $command\n$output")
    integration.commandFinished(TerminalCommandFinishedEvent(TerminalCommandBlock(command, exitCode)))
    return exitCode
  }
}
