// Stand-in for the IDE platform's profiler executors; not the real implementation.
package com.intellij.profiler

import com.intellij.execution.Executor
import com.intellij.openapi.components.service
import com.intellij.profiler.api.configurations.ProfilerConfigurationState
import java.util.concurrent.ConcurrentHashMap

/** One executor per profiler configuration the user set up, found by executor id. */
class DefaultProfilerExecutorGroup {
  private val settings = ConcurrentHashMap<String, ProfilerExecutorSettings>()

  fun register(state: ProfilerConfigurationState): ProfilerExecutorSettings = ProfilerExecutorSettings(state).also { settings[it.executor.id] = it }

  fun getRegisteredSettings(executorId: String): ProfilerExecutorSettings? = settings[executorId]

  class ProfilerExecutorSettings(val state: ProfilerConfigurationState) {
    val executor = Executor("Profiler.${state.name}")
  }

  companion object {
    @JvmStatic fun getInstance(): DefaultProfilerExecutorGroup? = service()
  }
}
