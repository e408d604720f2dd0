// Stand-in for the IDE platform's program runners; not the real implementation.
package com.intellij.execution.runners

import com.intellij.execution.ExecutionResult
import com.intellij.execution.Executor
import com.intellij.execution.configurations.RunProfile
import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.configurations.RunnerSettings
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project

interface ProgramRunner<Settings : RunnerSettings> {
  val runnerId: String
  fun canRun(executorId: String, profile: RunProfile): Boolean
  fun createConfigurationData(): Settings? = null
  /**
   * Returns the result; the platform's execute returns nothing and may throw ExecutionException.
   */
  fun execute(environment: ExecutionEnvironment): ExecutionResult

  companion object {
    private val EP_NAME = ExtensionPointName.create<ProgramRunner<*>>("com.intellij.programRunner")

    /** The first runner registered in plugin.xml that can run [profile] with [executorId], as the IDE picks it. */
    @JvmStatic fun getRunner(executorId: String, profile: RunProfile): ProgramRunner<*>? = EP_NAME.extensionList.firstOrNull { it.canRun(executorId, profile) }
  }
}

class ExecutionEnvironment(val executor: Executor, val runner: ProgramRunner<*>, val runProfile: RunProfile, val project: Project) {
  val runnerSettings: RunnerSettings? = runner.createConfigurationData()
  val state: RunProfileState? by lazy { runProfile.getState(this) }
}
