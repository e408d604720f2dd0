// Stand-in for the Go language layer's test run configuration; not the real implementation.
package com.selradex.execution.testing

import com.intellij.execution.ExecutionResult
import com.intellij.execution.Executor
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.runners.ProgramRunner
import com.intellij.openapi.project.Project
import com.selradex.execution.GoRunConfigurationBase
import com.selradex.execution.GoRunningState

/** Runs `go test -v -run <pattern>` on the package in [workingDirectory]. */
class GoTestRunConfiguration(project: Project, name: String, workingDirectory: String, val pattern: String = "") :
  GoRunConfigurationBase<GoRunningState<GoTestRunConfiguration>>(project, name, workingDirectory) {
  override fun getState(environment: ExecutionEnvironment): GoRunningState<GoTestRunConfiguration> = object : GoRunningState<GoTestRunConfiguration>(environment, this) {
    override fun execute(executor: Executor, runner: ProgramRunner<*>): ExecutionResult =
      start(goExecutor(CommandLineType.RUN, "test", "-v", "-run", pattern, ".").createProcessHandler())
  }
}
