// Stand-in for the IDE platform's run consoles; not the real implementation.
package com.intellij.execution.ui

import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.process.ProcessListener
import com.intellij.openapi.util.Key

interface ExecutionConsole

interface ConsoleView : ExecutionConsole {
  /** All that was printed so far. */
  val text: String
  fun print(text: String)
  fun attachToProcess(processHandler: ProcessHandler)
}

/** A plain console that keeps what it prints, including the output of the process it is attached to. */
class ConsoleViewImpl : ConsoleView {
  private val buffer = StringBuffer()
  override val text: String get() = buffer.toString()

  override fun print(text: String) { buffer.append(text) }

  override fun attachToProcess(processHandler: ProcessHandler) = processHandler.addProcessListener(object : ProcessListener {
    // Every output type prints alike; the platform's console shows each in its own style.
    override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) = print(event.text)
  })
}
