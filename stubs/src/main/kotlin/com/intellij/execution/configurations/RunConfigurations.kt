// Stand-in for the IDE platform's run configurations; not the real implementation.
package com.intellij.execution.configurations

import com.intellij.execution.ExecutionResult
import com.intellij.execution.Executor
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.runners.ProgramRunner

interface RunProfile {
  val name: String
  /**
   * The platform's version also takes the executor.
   */
  fun getState(environment: ExecutionEnvironment): RunProfileState?
}

/** Per-runner settings of a run configuration. */
interface RunnerSettings

/** What a run profile starts when it is run. */
interface RunProfileState {
  fun execute(executor: Executor, runner: ProgramRunner<*>): ExecutionResult
}
