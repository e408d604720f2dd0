/*
 * Exercises pprof profiling on a generated Go program. An application run talks to its built-in
 * agent over HTTP and is tracked by GoProfilerService, and a test run writes profile files. The
 * tests also check that the run configuration extension adds environment variables only in one
 * case, and that the runner accepts only pprof executors. The project is loaded lazily on first
 * use, and each test disposes the application and clears the usage log afterwards.
 */
package com.intellij.go.performance.profiler

import com.intellij.execution.process.OSProcessHandler
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.runners.ProgramRunner
import com.intellij.execution.target.TargetedCommandLineBuilder
import com.intellij.go.performance.awaitValue
import com.intellij.go.performance.profiler.main.GoLandProfilerProcess
import com.intellij.go.performance.profiler.main.GoProfilerService
import com.intellij.go.performance.profiler.main.ProfilerAlreadyRunningException
import com.intellij.go.performance.profiler.main.ProfilerConnectionException
import com.intellij.go.performance.runWithPprof
import com.intellij.go.performance.writeProfiledProgram
import com.intellij.internal.statistic.eventLog.FeatureUsageLog
import com.intellij.notification.Notification
import com.intellij.notification.Notifications
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.ProjectManager
import com.intellij.profiler.DefaultProfilerExecutorGroup
import com.intellij.profiler.api.configurations.ProfilerConfigurationState
import com.intellij.util.io.HttpRequests
import com.selradex.execution.GoRunningState
import com.selradex.execution.GoRunningState.CommandLineType
import com.selradex.execution.application.GoApplicationConfiguration
import com.selradex.execution.extension.GoRunConfigurationExtension
import com.selradex.execution.testing.GoTestRunConfiguration
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class PprofProfilerTest {
  @TempDir
  lateinit var dir: Path

  /**
   * The program is written before the project opens, so the project sees its files.
   */
  private val project by lazy { writeProfiledProgram(dir, seconds = 3); ProjectManager.getInstance().loadAndOpenProject(dir.toString()) }

  @AfterEach
  fun tearDown() {
    ApplicationManager.disposeApplication()
    FeatureUsageLog.events.clear()
  }

  /**
   * gzip data starts with the bytes 0x1f 0x8b. The size check also rejects bodies too short to
   * hold a profile.
   */
  private fun ByteArray.isGzip() = size > 20 && this[0] == 0x1f.toByte() && this[1] == 0x8b.toByte()

  @Test
  fun `an application is profiled through its agent and unregistered when it ends`() = runBlocking {
    val (_, result) = runWithPprof(project, GoApplicationConfiguration(project, "worker", dir.toString()))
    val service = GoProfilerService.getInstance(project)
    // The lambda yields null until exactly one process is registered.
    val process = awaitValue { service.processes.singleOrNull() }
    assertTrue(process.availableProfiles.containsAll(listOf("cpu", "heap", "allocs", "block", "mutex", "goroutine")))
    process.startCpuProfiling()
    // A second start while CPU profiling runs is rejected with ProfilerAlreadyRunningException.
    assertFailsWith<ProfilerAlreadyRunningException> { process.startCpuProfiling() }
    // Gives CPU profiling 300 ms of run time before it is stopped.
    Thread.sleep(300)
    process.stopCpuProfiling()
    // Every fetch must return gzip data, and the function's name labels a failure.
    for (fetch in listOf(process::fetchCpuProfile, process::fetchHeapSnapshot, process::fetchHeapWithGCSnapshot, process::fetchAllocsProfile,
                         process::fetchBlockProfile, process::fetchMutexProfile, process::fetchGoroutineProfile)) {
      assertTrue(fetch().isGzip(), fetch.name)
    }
    // goroutineleak is fetched only where the agent lists it. Otherwise the fetch must fail, with
    // HTTP 404 somewhere in the exception's cause chain.
    if ("goroutineleak" in process.availableProfiles) assertTrue(process.fetchGoroutineLeakProfile().isGzip())
    else {
      val e = assertFailsWith<ProfilerConnectionException> { process.fetchGoroutineLeakProfile() }
      // Walks the cause chain to the first HttpStatusException.
      assertEquals(404, generateSequence<Throwable>(e) { it.cause }.filterIsInstance<HttpRequests.HttpStatusException>().first().statusCode)
    }
    // Exactly one usage event is logged, carrying the pprof configuration type id.
    assertEquals(listOf("go.pprof.profiler/used {configuration_type=GoPprof}"), FeatureUsageLog.events.filter { it.groupId == "go.pprof.profiler" }.map { it.toString() })
    assertTrue(result.processHandler.waitFor(20_000))
    // After the program exits, the service lists no processes.
    awaitValue { service.processes.isEmpty().takeIf { it } }
    assertEquals(0, result.processHandler.exitCode)
  }

  @Test
  fun `a wrong token is refused at once with a notification`() {
    val notifications = mutableListOf<Notification>()
    // Notifications are collected from the message bus for the project's lifetime.
    project.messageBus.connect(project).subscribe(Notifications.TOPIC, object : Notifications {
      override fun notify(notification: Notification) { notifications += notification }
    })
    val (env, result) = runWithPprof(project, GoApplicationConfiguration(project, "worker", dir.toString()))
    awaitValue { GoProfilerService.getInstance(project).processes.singleOrNull() }
    val state = env.state as GoRunningState<*>
    // The token on the running state is overwritten after the agent answered. The test expects the
    // console wrapper's connection to be refused, with a Go Optimization notification within three
    // seconds.
    state.putUserData(PROFILER_TOKEN_KEY, "0".repeat(64))
    wrapWithProfilerConsole(result, project, result.processHandler, state)
    val notification = awaitValue(3_000) { notifications.firstOrNull() }
    assertEquals("Go Optimization", notification.groupId)
    // A client built with another token must fail waitUntilReady with ProfilerConnectionException,
    // not return false.
    val process = GoLandProfilerProcess(project, "wrong", state.getUserData(PROFILER_PORT_KEY)!!, "1".repeat(64), result.processHandler, 0)
    assertFailsWith<ProfilerConnectionException> { runBlocking { process.waitUntilReady() } }
    // The program is stopped here, since this test does not wait for it to exit.
    result.processHandler.destroyProcess()
    result.processHandler.waitFor(5_000)
  }

  @Test
  fun `a test run leaves its profiles and no binary in the package`() {
    // ^TestWork$ anchors the run pattern, so that no other test whose name contains TestWork runs.
    val (env, result) = runWithPprof(project, GoTestRunConfiguration(project, "TestWork", dir.toString(), "^TestWork$"))
    assertTrue(result.processHandler.waitFor(60_000))
    assertEquals(0, result.processHandler.exitCode)
    // The running state holds a TestBasedProfilerState under GO_PPROF_STATE, and its directory
    // holds the profiles.
    val profiles = ((env.state as GoRunningState<*>).getUserData(GO_PPROF_STATE) as TestBasedProfilerState).profilesDirectory
    for (name in listOf("cpu", "mem", "block", "mutex")) assertTrue(Files.size(profiles.resolve("$name.pprof")) > 0, name)
    // The package directory keeps just its three sources, so no test binary was left in it.
    assertEquals(listOf("go.mod", "main.go", "main_test.go"), dir.listDirectoryEntries().map { it.name }.sorted())
    // A test run registers no agent process with the service.
    assertNull(GoProfilerService.getInstance(project).processes.firstOrNull())
  }

  @Test
  fun `only RUN command lines of overlay-based runs get port, token and rates`() {
    // Registering a profiler configuration with the pprof type id yields an executor that the
    // pprof runner accepts.
    val executor = DefaultProfilerExecutorGroup.getInstance()!!.register(ProfilerConfigurationState("p", PPROF_CONFIGURATION_TYPE_ID)).executor
    val runner = ProgramRunner.getRunner(executor.id, GoApplicationConfiguration(project, "worker", dir.toString()))!!
    val extension = GoRunConfigurationExtension.EP_NAME.extensionList.single()
    // Builds a fresh environment per call, stores the given profiler state and lets the extension
    // patch an empty command line. It returns the resulting variables together with the state.
    fun patch(profilerState: GoProfilerState, type: CommandLineType): Pair<Map<String, String>, GoRunningState<*>> {
      val env = ExecutionEnvironment(executor, runner, GoApplicationConfiguration(project, "worker", dir.toString()), project)
      val state = env.state as GoRunningState<*>
      state.putUserData(GO_PPROF_STATE, profilerState)
      val commandLine = TargetedCommandLineBuilder("worker", null)
      extension.patchCommandLine(state.configuration, env.runnerSettings, commandLine, runner.runnerId, state, type)
      return commandLine.environmentVariables to state
    }
    val (vars, state) = patch(OverlayBasedProfilerState, CommandLineType.RUN)
    // The map's keys are compared as a list, so their order is part of the check.
    assertEquals(listOf("PORT", "TOKEN", "MEM_RATE", "BLOCK_RATE", "MUTEX_FRACTION").map { "GOLAND_PROFILER_$it" }, vars.keys.toList())
    assertEquals(state.getUserData(PROFILER_PORT_KEY).toString(), vars["GOLAND_PROFILER_PORT"])
    // assertSame: the variable holds the very string stored on the state.
    assertSame(state.getUserData(PROFILER_TOKEN_KEY), vars["GOLAND_PROFILER_TOKEN"])
    // The token is 64 lowercase hexadecimal characters.
    assertTrue(vars.getValue("GOLAND_PROFILER_TOKEN").matches(Regex("[0-9a-f]{64}")))
    // BUILD command lines of overlay runs, and RUN lines of test runs, get no variables.
    assertTrue(patch(OverlayBasedProfilerState, CommandLineType.BUILD).first.isEmpty())
    assertTrue(patch(TestBasedProfilerState(dir), CommandLineType.RUN).first.isEmpty())
  }

  @Test
  fun `the runner takes only pprof executors, and readiness is false once the process ended`() {
    val app = GoApplicationConfiguration(project, "worker", dir.toString())
    val other = DefaultProfilerExecutorGroup.getInstance()!!.register(ProfilerConfigurationState("async", "Async")).executor
    // Neither an executor of another profiler type nor the plain Run executor finds a runner for
    // the configuration.
    assertNull(ProgramRunner.getRunner(other.id, app))
    assertNull(ProgramRunner.getRunner("Run", app))
    // go version exits quickly, and waitFor returns once it has ended.
    val ended = OSProcessHandler(ProcessBuilder("go", "version").start(), "go version").apply { startNotify(); waitFor() }
    // For a process that has already ended, waitUntilReady returns false instead of throwing.
    assertFalse(runBlocking { GoLandProfilerProcess(project, "ended", 1, "t", ended, 0).waitUntilReady() })
  }
}
