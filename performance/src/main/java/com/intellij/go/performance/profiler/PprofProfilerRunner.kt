/*
 * Runs Go application and test configurations under an executor whose profiler configuration type
 * id is the pprof one. The runner stores a profiler state on the running state before executing
 * it, records usage, and then wraps the console. Wrapping happens only when a port and a token are
 * present as user data on the running state. When wrapping happens, a profiler process is built
 * and registered in the project's profiler service from a coroutine, once its endpoint reports
 * ready.
 */
package com.intellij.go.performance.profiler

import com.selradex.execution.GoRunningState
import com.selradex.execution.application.GoApplicationConfiguration
import com.selradex.execution.testing.GoTestRunConfiguration
import com.intellij.execution.DefaultExecutionResult
import com.intellij.execution.ExecutionResult
import com.intellij.execution.configurations.RunProfile
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.runners.ProgramRunner
import com.intellij.execution.ui.ConsoleView
import com.intellij.go.performance.GoPerformanceBundle
import com.intellij.go.performance.profiler.main.GoLandProfilerProcess
import com.intellij.go.performance.profiler.main.GoProfilerService
import com.intellij.go.performance.profiler.main.PprofConsoleWrapper
import com.intellij.go.performance.profiler.main.ProfilerConnectionException
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.profiler.DefaultProfilerExecutorGroup
import com.intellij.profiler.api.configurations.ProfilerConfigurationState
import java.nio.file.Files
import kotlinx.coroutines.launch

/**
 * Key under which execute stores the chosen profiler state on the GoRunningState.
 */
val GO_PPROF_STATE: Key<GoProfilerState> = Key.create("GO_PPROF_STATE")

internal val PROFILER_PORT_KEY: Key<Int> = Key.create("GO_PPROF_PORT")
internal val PROFILER_TOKEN_KEY: Key<String> = Key.create("GO_PPROF_TOKEN")

/**
 * Returns null when the executor group has no instance or has no settings registered for this
 * executor id; both canRun and execute read the configuration type id through it.
 */
internal fun getProfilerSettings(executorId: String): DefaultProfilerExecutorGroup.ProfilerExecutorSettings? {
  val profilerGroup = DefaultProfilerExecutorGroup.getInstance() ?: return null
  return profilerGroup.getRegisteredSettings(executorId)
}

internal fun wrapWithProfilerConsole(
  result: ExecutionResult,
  project: Project,
  process: ProcessHandler,
  state: GoRunningState<*>,
): ExecutionResult {
  // If the port, the token or a ConsoleView console is missing, the original result is returned
  // unchanged and no profiler process is registered.
  val port = state.getUserData(PROFILER_PORT_KEY) ?: return result
  val token = state.getUserData(PROFILER_TOKEN_KEY) ?: return result
  val console = result.executionConsole as? ConsoleView ?: return result
  val wrapper = PprofConsoleWrapper(console, project, process)
  registerProfilerProcess(process, port, token, state.configuration.name, project)
  // Only the console is swapped; the original process handler and actions are kept.
  return DefaultExecutionResult(wrapper, result.processHandler, *result.actions)
}

private fun registerProfilerProcess(
  processHandler: ProcessHandler,
  port: Int,
  token: String,
  configurationName: String,
  project: Project,
) {
  val startMillis = System.currentTimeMillis()

  val profilerProcess = GoLandProfilerProcess(project, configurationName, port, token, processHandler, startMillis)
  val profilerService = GoProfilerService.getInstance(project)

  // The process is registered only once its profiler endpoint reports ready
  profilerService.serviceScope.launch {
    // If waitUntilReady returns false, the process is silently left unregistered and no
    // notification is shown.
    try {
      if (profilerProcess.waitUntilReady()) {
        profilerService.registerProcess(profilerProcess)
      }
    }
    catch (ex: ProfilerConnectionException) {
      NotificationGroupManager.getInstance()
        .getNotificationGroup("Go Optimization")
        .createNotification(GoPerformanceBundle.message("go.profiler.health.check.failed"), NotificationType.ERROR)
        .notify(project)
      // Rethrowing after the notification makes the launched coroutine fail within the service
      // scope.
      throw ex
    }
  }
}

/**
 * Records nothing when the state or its configuration type id is null.
 */
internal fun reportUsage(project: Project, pprofState: ProfilerConfigurationState?) {
  pprofState?.configurationTypeId?.let { configId ->
    PprofProfilerUsageCollector.triggerUsed(project, configId)
  }
}

/** The profiler type id of the pprof profiler configurations. */
const val PPROF_CONFIGURATION_TYPE_ID = "GoPprof"

/** Runs Go applications and tests with the executor of a pprof profiler configuration. */
class PprofProfilerRunner : ProgramRunner<PprofProfilerRunnerSettings> {
  override val runnerId: String = "GoPprofProfilerRunner"

  /**
   * A null settings lookup compares null with the pprof id, so canRun returns false.
   */
  override fun canRun(executorId: String, profile: RunProfile): Boolean =
    (profile is GoApplicationConfiguration || profile is GoTestRunConfiguration) &&
    getProfilerSettings(executorId)?.state?.configurationTypeId == PPROF_CONFIGURATION_TYPE_ID

  override fun createConfigurationData(): PprofProfilerRunnerSettings = PprofProfilerRunnerSettings()

  override fun execute(environment: ExecutionEnvironment): ExecutionResult {
    // Any state that is not a GoRunningState fails this cast with a ClassCastException.
    val state = environment.state as GoRunningState<*>
    // Each test run gets a fresh temporary directory with the go-pprof prefix, while applications
    // share the single overlay state object.
    val profilerState = if (state.configuration is GoTestRunConfiguration) TestBasedProfilerState(Files.createTempDirectory("go-pprof")) else OverlayBasedProfilerState
    // Stored before state.execute is called, so the state already carries it for the whole run.
    state.putUserData(GO_PPROF_STATE, profilerState)
    val result = state.execute(environment.executor, this)
    reportUsage(environment.project, getProfilerSettings(environment.executor.id)?.state)
    // The result's own process handler serves as the process whose profiler is registered.
    return wrapWithProfilerConsole(result, environment.project, result.processHandler, state)
  }
}
