/*
 * Runs `go build` with escape-analysis compiler flags for one package or file and publishes the
 * outcome as a state flow on a returned handle. The JSON diagnostics go to a fresh temporary
 * directory whose path is built into the arguments, so the directory is created first and deleted
 * in the coroutine's `finally`. The process is started fire-and-forget, and a coroutine in the
 * service scope awaits its result, parses the output into display lines and records a usage event.
 * Cancellation works through a flag and a handler reference that both the handle and the
 * process-handler patcher can see, so it takes effect whether it comes before or after the process
 * starts.
 */
package com.intellij.go.performance.escapeAnalysis.action

import com.selradex.util.GoExecutor
import com.selradex.util.GoExecutor.ExecutionResult
import com.selradex.util.GoHistoryProcessListener
import com.intellij.execution.process.ProcessHandler
import com.intellij.go.performance.GoPerformanceBundle
import com.intellij.go.performance.escapeAnalysis.OutputLine
import com.intellij.go.performance.escapeAnalysis.statistics.GoEscapeAnalysisUsageCollector
import com.intellij.go.performance.escapeAnalysis.statistics.GoEscapeAnalysisUsageCollector.Outcome
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.diagnostic.rethrowControlFlowException
import com.intellij.openapi.project.Project
import com.intellij.platform.eel.EelOsFamily
import com.intellij.platform.eel.fs.EelFileUtils
import com.intellij.platform.eel.provider.asEelPath
import com.intellij.platform.eel.provider.getEelDescriptor
import com.intellij.platform.eel.provider.utils.EelPathUtils
import com.intellij.util.TimeoutUtil
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

/**
 * Shared by every runner instance, so handle ids are unique across projects; `incrementAndGet`
 * makes the first id 1.
 */
private val NEXT_RUN_ID = AtomicLong()

@Service(Service.Level.PROJECT)
internal class GoEscapeAnalysisCommandRunner(private val scope: CoroutineScope) {

  // Resolved through `service()` on each access rather than stored in a field.
  private val outputParser: GoEscapeAnalysisOutputParser
    get() = service()

  /**
   * Starts the escape-analysis (`go build -gcflags=-m=2`) run for [params] and returns a handle the caller can observe or cancel.
   */
  internal fun run(params: GoEscapeAnalysisCommandParams): GoEscapeAnalysisRunHandle {
    // Starts as `Loading`, so observers see a loading state before the process is even launched.
    val stateFlow = MutableStateFlow<GoEscapeAnalysisRunState>(
      GoEscapeAnalysisRunState.Loading(
        packageDirName = params.packageDirName,
        packageDirPath = params.packageDirPath,
        isRerun = params.isRerun,
      )
    )

    val outputDir = createOutputDir(params.project)
    val stderrListener = GoHistoryProcessListener()
    val executor = buildExecutor(params, outputDir)
    val commandHeader = buildCommandHeader(params, outputDir)

    // State shared between the (fast) launch step and the coroutine waiting for the result.
    val cancelRequested = AtomicBoolean(false)
    // Stays null until the patcher runs, so a cancel that comes before that only sets
    // `cancelRequested`.
    val processHandlerRef = AtomicReference<ProcessHandler?>(null)
    val resultDeferred = CompletableDeferred<ExecutionResult>()

    val startNs = System.nanoTime()
    // Kick off the analysis fire-and-forget; the result is delivered through resultDeferred.
    executor
      .withProcessListener(stderrListener)
      .withProcessHandlerPatcher { processHandler ->
        // Record the handler so `cancel()` can reach the running `go build`; if the user already cancelled before the process
        // started, stop it immediately instead of waiting for the coroutine.
        processHandlerRef.set(processHandler)
        // The reference is set before the flag is read, and `onCancel` sets the flag before
        // reading the reference, so at least one side sees the other and destroys the process.
        if (cancelRequested.get()) processHandler.destroyProcess()
      }
      .executeWithProgress { result -> resultDeferred.complete(result!!) }

    // Runs in the injected service scope, so cancelling the returned job or the scope skips the
    // parsing step but still reaches the `finally`.
    val runJob = scope.launch {
      var executionResult: ExecutionResult? = null
      var processingFailed = false
      try {
        // `executionResult` stays null if the coroutine is cancelled during this wait, and
        // `logAnalysisOutcome` then reports CANCELED.
        val result = resultDeferred.await()
        executionResult = result
        // The coroutine may have been cancelled while suspended; surface that before doing any I/O.
        ensureActive()
        stateFlow.value = buildResult(result, params, outputDir, stderrListener, commandHeader)
      }
      catch (e: Exception) {
        // Cancellation and other control-flow exceptions are rethrown here, so they never turn
        // into a `Failed` state.
        rethrowControlFlowException(e)
        processingFailed = true
        LOG.warn("Failed to read escape analysis output for ${params.packageDirPath}", e)
        stateFlow.value = GoEscapeAnalysisRunState.Failed(e.message ?: e.javaClass.simpleName)
      }
      finally {
        cleanupDir(outputDir)
        // `!isActive` is read inside the `finally`, so a job cancelled at any point is counted as
        // cancelled even if a state was already published.
        logAnalysisOutcome(params, executionResult, cancelled = !isActive, processingFailed, TimeoutUtil.getDurationMillis(startNs))
      }
    }

    val handleId = NEXT_RUN_ID.incrementAndGet()
    return GoEscapeAnalysisRunHandle(
      id = handleId,
      state = stateFlow.asStateFlow(),
      job = runJob,
      onCancel = {
        if (cancelRequested.compareAndSet(false, true)) {
          // `compareAndSet` lets only the first cancel call destroy the process; later calls do
          // nothing.
          processHandlerRef.get()?.destroyProcess()
        }
      },
    )
  }

  private fun logAnalysisOutcome(
    params: GoEscapeAnalysisCommandParams,
    result: ExecutionResult?,
    cancelled: Boolean,
    processingFailed: Boolean,
    durationMs: Long,
  ) {
    // No usage event is sent for a project that was closed while the build ran.
    if (params.project.isDisposed) return
    // Branch order matters: a build that succeeded but whose output could not be parsed is
    // reported as FAILED, and a null result counts as CANCELED whatever caused it.
    val outcome = when {
      cancelled || result == null -> Outcome.CANCELED
      processingFailed -> Outcome.FAILED
      result.status == ExecutionResult.Status.SUCCEEDED -> Outcome.SUCCEEDED
      result.status == ExecutionResult.Status.CANCELLED -> Outcome.CANCELED
      else -> Outcome.FAILED
    }
    // The scope is PACKAGE only when the build target is exactly "."; any other target is reported
    // as FILE.
    GoEscapeAnalysisUsageCollector.triggerAnalysisLaunched(
      project = params.project,
      scope = if (params.buildTarget == ".") GoEscapeAnalysisUsageCollector.Scope.PACKAGE
      else GoEscapeAnalysisUsageCollector.Scope.FILE,
      withEnvVars = params.envVars.isNotEmpty(),
      isRerun = params.isRerun,
      categories = params.enabledCategories,
      outcome = outcome,
      durationMs = durationMs,
    )
  }

  private fun createOutputDir(project: Project): Path = EelPathUtils.createTemporaryDirectory(project, "goland-escape-")

  /**
   * Builds the argument list for `go build`.
   */
  private fun buildArgs(params: GoEscapeAnalysisCommandParams, outputDir: Path): List<String> {
    // For an output directory at /tmp/goland-escape-1 on Posix, this gives "-m=2
    // -json=0,/tmp/goland-escape-1".
    val gcflags = "-m=2 -json=0,${jsonDestination(outputDir)}"
    // The compiled binary is written to the null device and discarded; only the diagnostics
    // matter.
    return listOf("build", "-gcflags=$gcflags", "-o", nullDevice(params.project), params.buildTarget)
  }

  /**
   * Destination passed in the `-json=` part of the `-gcflags` option, in an OS-specific format.
   */
  private fun jsonDestination(outputDir: Path) = when (outputDir.asEelPath().descriptor.osFamily) {
    // Windows destinations are passed as a file URI, while Posix uses the directory's path as the
    // target machine sees it.
    EelOsFamily.Windows -> outputDir.toUri().toString()
    EelOsFamily.Posix -> outputDir.asEelPath().toString()
  }

  // Each argument is added with its own `withParameters` call, so values containing spaces, such
  // as the gcflags string, stay single arguments.
  private fun buildExecutor(params: GoEscapeAnalysisCommandParams, outputDir: Path) = GoExecutor.`in`(params.project, params.module)
    .withWorkDirectory(params.packageDirPath)
    .withPresentableName(GoPerformanceBundle.message("go.escape.analysis.toolwindow.run.progress"))
    .apply { buildArgs(params, outputDir).forEach { withParameters(it) } }
    .apply { if (params.envVars.isNotEmpty()) withExtraEnvironment(params.envVars) }

  /**
   * Builds the command header line shown at the top of the output: `$ [ENV=... ]go build -gcflags=... -o null .`
   */
  private fun buildCommandHeader(params: GoEscapeAnalysisCommandParams, outputDir: Path): OutputLine {
    // The prefix ends with a space, so env A=1 gives a header like "$ A=1 /usr/bin/go build ...";
    // with no env vars the executable follows "$ " directly.
    val envPrefix = if (params.envVars.isNotEmpty()) {
      params.envVars.entries.joinToString(" ", postfix = " ") { (k, v) -> "$k=$v" }
    }
    else {
      ""
    }
    val args = buildArgs(params, outputDir)
    return OutputLine(
      "$ $envPrefix${params.goExecutablePath} ${args.joinToString(" ")}", null, null, null,
    )
  }

  private fun buildResult(
    result: ExecutionResult,
    params: GoEscapeAnalysisCommandParams,
    outputDir: Path,
    stderrListener: GoHistoryProcessListener,
    commandHeader: OutputLine,
  ): GoEscapeAnalysisRunState {
    // A FAILED status is not treated as an error state here, because the build's own compile
    // errors are still shown as output.
    if (result.status == ExecutionResult.Status.CANCELLED) {
      return GoEscapeAnalysisRunState.Cancelled
    }
    else if (result.status != ExecutionResult.Status.SUCCEEDED && result.status != ExecutionResult.Status.FAILED) {
      LOG.warn("Failed to run escape analysis: ${result.message}")
      return GoEscapeAnalysisRunState.Failed(result.message ?: "Unknown error")
    }

    // The parser runs for FAILED builds too, but its entries are used only on the success branches
    // below.
    val entries = outputParser.parse(outputDir, stderrListener.stderr, params.packageDirPath, params.project.getEelDescriptor())
    val empty = OutputLine("", null, null, null)
    val lines = when {
      // Compilation errors: a banner, the command header, and then each non-blank stderr line
      // marked as an error.
      result.status == ExecutionResult.Status.FAILED -> {
        listOf(
          OutputLine(GoPerformanceBundle.message("go.escape.analysis.compilation.errors"), null, null, null, isError = true),
          empty,
          commandHeader,
          empty,
        ) + stderrListener.stderr.joinToString("").lines().filter(String::isNotBlank).map { OutputLine(it, null, null, null, isError = true) }
      }
      // A successful build with no parsed entries shows the header and a no-results message
      // instead of an empty list.
      entries.isEmpty() -> {
        listOf(
          commandHeader,
          empty,
          OutputLine(GoPerformanceBundle.message("go.escape.analysis.no.results"), null, null, null),
        )
      }
      else -> {
        listOf(commandHeader, empty) + entries
      }
    }

    return GoEscapeAnalysisRunState.Completed(params.packageDirName, lines, params.packageDirPath)
  }

  // Chosen by the project's environment, while `jsonDestination` uses the output directory's own
  // descriptor.
  private fun nullDevice(project: Project): String {
    return when (project.getEelDescriptor().osFamily) {
      EelOsFamily.Windows -> "NUL"
      EelOsFamily.Posix -> "/dev/null"
    }
  }

  private fun cleanupDir(dir: Path) {
    try {
      EelFileUtils.deleteRecursively(dir)
    }
    catch (e: Exception) {
      // The failure is only logged, so the caller's `finally` still goes on to record the usage
      // event.
      LOG.warn("Failed to clean up escape analysis temp dir: $dir", e)
    }
  }
}
