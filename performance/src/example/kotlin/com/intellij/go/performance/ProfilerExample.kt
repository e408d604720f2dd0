/*
 * Walks the pprof profiler support through real runs. It writes a small Go module with a test,
 * opens it as a project and records notifications. An application run is started through the
 * profiler executor, and the profiler process it registers is told to start and stop CPU profiling
 * and to fetch every profile kind. The console is then wrapped again with a replaced token, and
 * the resulting notification is printed. A test run is profiled and its .pprof files are listed.
 * Last comes the run-configuration extension's command-line patching for three state and type
 * pairs, followed by usage events and notifications.
 */
package com.intellij.go.performance

import com.intellij.execution.ExecutionResult
import com.intellij.execution.configurations.RunProfile
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.runners.ProgramRunner
import com.intellij.execution.target.TargetedCommandLineBuilder
import com.intellij.execution.ui.ConsoleView
import com.intellij.go.performance.profiler.GO_PPROF_STATE
import com.intellij.go.performance.profiler.OverlayBasedProfilerState
import com.intellij.go.performance.profiler.PPROF_CONFIGURATION_TYPE_ID
import com.intellij.go.performance.profiler.PROFILER_PORT_KEY
import com.intellij.go.performance.profiler.PROFILER_TOKEN_KEY
import com.intellij.go.performance.profiler.TestBasedProfilerState
import com.intellij.go.performance.profiler.main.GoLandProfilerProcess
import com.intellij.go.performance.profiler.main.GoProfilerService
import com.intellij.go.performance.profiler.main.ProfilerAlreadyRunningException
import com.intellij.go.performance.profiler.main.ProfilerConnectionException
import com.intellij.go.performance.profiler.wrapWithProfilerConsole
import com.intellij.internal.statistic.eventLog.FeatureUsageLog
import com.intellij.notification.Notification
import com.intellij.notification.Notifications
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.profiler.DefaultProfilerExecutorGroup
import com.intellij.profiler.api.configurations.ProfilerConfigurationState
import com.selradex.execution.GoRunningState
import com.selradex.execution.GoRunningState.CommandLineType
import com.selradex.execution.application.GoApplicationConfiguration
import com.selradex.execution.extension.GoRunConfigurationExtension
import com.selradex.execution.testing.GoTestRunConfiguration
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.io.path.writeText
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

/** A Go program that allocates, contends on a mutex and spins for [seconds] seconds, with a test of the same work. */
fun writeProfiledProgram(dir: Path, seconds: Int = 5) {
  dir.resolve("go.mod").writeText("module example.com/worker\n\ngo 1.19\n")
  // trimMargin strips the `|` margin and $seconds is put into the loop bound; with the default 5,
  // each of the two goroutines keeps working for five seconds.
  dir.resolve("main.go").writeText(
    """
    |package main
    |
    |import ("fmt"; "sync"; "time")
    |
    |var sink [][]byte
    |
    |func work(mu *sync.Mutex) (sum int) {
    |	mu.Lock()
    |	defer mu.Unlock()
    |	for i := 0; i < 200000; i++ { sum += i % 7 }
    |	sink = append(sink[len(sink)/2:], make([]byte, 4096))
    |	return
    |}
    |
    |func main() {
    |	var mu sync.Mutex
    |	var wg sync.WaitGroup
    |	start, total := time.Now(), 0
    |	for g := 0; g < 2; g++ {
    |		wg.Add(1)
    |		go func() { defer wg.Done(); for time.Since(start) < $seconds*time.Second { s := work(&mu); mu.Lock(); total += s; mu.Unlock() } }()
    |	}
    |	wg.Wait()
    |	fmt.Println("worker done:", total > 0)
    |}
    |""".trimMargin())
  // The test calls work 2000 times and fails only if one call returns zero.
  dir.resolve("main_test.go").writeText(
    "package main\n\nimport (\"sync\"; \"testing\")\n\n" +
    "func TestWork(t *testing.T) {\n\tvar mu sync.Mutex\n\tfor i := 0; i < 2000; i++ { if work(&mu) == 0 { t.Fatal(\"no work\") } }\n}\n")
}

/** Finds the runner for the pprof executor as the IDE does and runs [configuration] with it. */
fun runWithPprof(project: Project, configuration: RunProfile): Pair<ExecutionEnvironment, ExecutionResult> {
  val group = DefaultProfilerExecutorGroup.getInstance()!!
  // Registers a pprof profiler configuration with the executor group and takes its executor; the
  // runner is then looked up for that executor id.
  val executor = group.register(ProfilerConfigurationState("pprof", PPROF_CONFIGURATION_TYPE_ID)).executor
  // error() ends the example when no runner accepts the configuration.
  val runner = ProgramRunner.getRunner(executor.id, configuration) ?: error("no runner for ${configuration.name}")
  val environment = ExecutionEnvironment(executor, runner, configuration, project)
  return environment to runner.execute(environment)
}

fun <T : Any> awaitValue(timeoutMs: Long = 20_000, value: () -> T?): T {
  val end = System.currentTimeMillis() + timeoutMs
  // Returns the first non-null value, polling every 50 ms, and throws IllegalStateException once
  // timeoutMs has passed.
  while (System.currentTimeMillis() < end) value()?.let { return it } ?: Thread.sleep(50)
  error("timed out")
}

@Suppress("UNUSED_PARAMETER")
fun profilerExample(outDir: Path) {
  val dir = Files.createTempDirectory("pprof-example")
  writeProfiledProgram(dir)
  val project = ProjectManager.getInstance().loadAndOpenProject(dir.toString())
  val notifications = mutableListOf<Notification>()
  project.messageBus.connect(project).subscribe(Notifications.TOPIC, object : Notifications {
    override fun notify(notification: Notification) { notifications += notification }
  })
  val service = GoProfilerService.getInstance(project)

  println("1. Profile the application ${dir.resolve("main.go")}")
  val (env, result) = runWithPprof(project, GoApplicationConfiguration(project, "worker", dir.toString()))
  // The service is polled until it lists a process, and the first one listed is used.
  val process = awaitValue { service.processes.firstOrNull() }
  println("   registered with GoProfilerService: ${process.name}; available profiles: ${process.availableProfiles}")
  runBlocking {
    process.startCpuProfiling()
    try {
      // A second start while profiling is running is expected to throw
      // ProfilerAlreadyRunningException, which is caught and printed.
      process.startCpuProfiling()
    }
    catch (e: ProfilerAlreadyRunningException) {
      println("   second start: ${e.javaClass.simpleName}: ${e.message}")
    }
    // Gives one second of sampling between start and stop.
    delay(1000)
    process.stopCpuProfiling()
    val fetches = listOf<Pair<String, suspend () -> ByteArray>>(
      "cpu" to process::fetchCpuProfile, "heap" to process::fetchHeapSnapshot, "heap-gc" to process::fetchHeapWithGCSnapshot,
      "allocs" to process::fetchAllocsProfile, "block" to process::fetchBlockProfile, "mutex" to process::fetchMutexProfile,
      "goroutine" to process::fetchGoroutineProfile, "goroutineleak" to process::fetchGoroutineLeakProfile,
    )
    for ((name, fetch) in fetches) {
      try {
        val bytes = fetch()
        // Prints the size and whether the first two bytes are the gzip magic number 0x1f 0x8b.
        println("   %-13s %6d bytes, gzip: %s".format(name, bytes.size, bytes[0] == 0x1f.toByte() && bytes[1] == 0x8b.toByte()))
      }
      catch (e: ProfilerConnectionException) {
        // A connection failure is printed with its cause instead of ending the loop, so every
        // profile kind is tried.
        println("   %-13s %s (%s)".format(name, e.message, e.cause?.message))
      }
    }
  }

  println("2. A wrong token on the run")
  val state = env.state as GoRunningState<*>
  // Replaces the token stored on the run's state; the console is then wrapped with that state, and
  // the first notification afterwards is printed with the elapsed time.
  state.putUserData(PROFILER_TOKEN_KEY, "0".repeat(64))
  val started = System.currentTimeMillis()
  wrapWithProfilerConsole(result, project, result.processHandler, state)
  val refused = awaitValue { notifications.firstOrNull() }
  println("   after ${System.currentTimeMillis() - started} ms: $refused")

  // Waits for the worker to exit; after that, the service is polled until its process list is
  // empty, and that empty list is printed.
  result.processHandler.waitFor()
  println("   program ended with exit code ${result.processHandler.exitCode}; console: ${(result.executionConsole as ConsoleView).text.trim()}")
  println("   registered processes now: ${awaitValue { service.processes.takeIf { it.isEmpty() } }}")

  println("3. Profile the test TestWork")
  val (testEnv, testResult) = runWithPprof(project, GoTestRunConfiguration(project, "TestWork", dir.toString(), "^TestWork$"))
  testResult.processHandler.waitFor()
  // The test run's profiler state, stored under GO_PPROF_STATE, is cast to the test-based kind; it
  // supplies the directory whose .pprof files are listed below.
  val testProfiles = ((testEnv.state as GoRunningState<*>).getUserData(GO_PPROF_STATE) as TestBasedProfilerState).profilesDirectory
  println("   go test exit code ${testResult.processHandler.exitCode}; output: ${(testResult.executionConsole as ConsoleView).text.lines().first()}")
  // Sorted, so the output does not depend on the order in which the directory is listed.
  testProfiles.listDirectoryEntries("*.pprof").sorted().forEach { println("   ${it.name}: ${Files.size(it)} bytes") }

  println("4. The extension patches only RUN command lines of overlay-based runs")
  val extension = GoRunConfigurationExtension.EP_NAME.extensionList.single()
  // Three cases: overlay state with a RUN line, overlay state with a BUILD line, and test-based
  // state with a RUN line; the heading expects only the first to be patched.
  for ((profilerState, type) in listOf(OverlayBasedProfilerState to CommandLineType.RUN, OverlayBasedProfilerState to CommandLineType.BUILD,
                                       TestBasedProfilerState(testProfiles) to CommandLineType.RUN)) {
    // A fresh state and a fresh command line for every case, so variables patched in one case
    // cannot show up in the next.
    val appState = GoApplicationConfiguration(project, "worker", dir.toString()).getState(env)
    appState.putUserData(GO_PPROF_STATE, profilerState)
    val commandLine = TargetedCommandLineBuilder("worker", dir.toString())
    extension.patchCommandLine(appState.configuration, env.runnerSettings, commandLine, env.runner.runnerId, appState, type)
    // Values of variables whose names end in TOKEN are printed as their length only.
    val vars = commandLine.environmentVariables.mapValues { (k, v) -> if (k.endsWith("TOKEN")) "<${v.length} hex chars>" else v }
    println("   ${profilerState.javaClass.simpleName} $type: $vars; state port/token: ${appState.getUserData(PROFILER_PORT_KEY)}/" +
      "${appState.getUserData(PROFILER_TOKEN_KEY)?.let { it == commandLine.environmentVariables["GOLAND_PROFILER_TOKEN"] }}")
  }

  println("Events: ${FeatureUsageLog.events.filter { it.groupId == "go.pprof.profiler" }}")
  println("Notifications: $notifications")
  ProjectManager.getInstance().closeAndDispose(project)
}
