// Stand-in for the IDE platform's execution results and executors; not the real implementation.
package com.intellij.execution

import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.ui.ExecutionConsole

/** The run action a run configuration is started with (Run, Debug, a profiler ...). */
open class Executor(val id: String)

class ExecutionException(message: String) : Exception(message)

interface ExecutionResult {
  val executionConsole: ExecutionConsole
  val processHandler: ProcessHandler
  /**
   * Typed as any object; the platform's result returns AnAction objects.
   */
  val actions: Array<out Any>
}

class DefaultExecutionResult(
  override val executionConsole: ExecutionConsole,
  override val processHandler: ProcessHandler,
  override vararg val actions: Any,
) : ExecutionResult
