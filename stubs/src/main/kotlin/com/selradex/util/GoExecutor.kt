// Stand-in for the Go language layer's `go` tool runner; not the real implementation.
package com.selradex.util

import com.intellij.execution.process.OSProcessHandler
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.process.ProcessListener
import com.intellij.execution.process.ProcessOutputTypes
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import java.io.File
import java.io.IOException
import kotlin.concurrent.thread

/** Runs the `go` tool (from `PATH`, or the `go.executable` system property) with parameters, in a directory, with extra environment. */
class GoExecutor private constructor(val project: Project, val module: Module?) {
  var workDirectory: String? = null
    private set
  var presentableName: String? = null
    private set
  val parameters = mutableListOf<String>()
  val extraEnvironment = linkedMapOf<String, String>()
  private val listeners = mutableListOf<ProcessListener>()
  private val patchers = mutableListOf<(ProcessHandler) -> Unit>()

  fun withWorkDirectory(path: String?) = apply { workDirectory = path }
  fun withPresentableName(name: String?) = apply { presentableName = name }
  fun withParameters(vararg params: String) = apply { parameters += params }
  fun withExtraEnvironment(environment: Map<String, String>) = apply { extraEnvironment += environment }
  fun withProcessListener(listener: ProcessListener) = apply { listeners += listener }

  /** [patcher] gets the handler of the process once it started, before any output is reported. */
  fun withProcessHandlerPatcher(patcher: (ProcessHandler) -> Unit) = apply { patchers += patcher }

  /** Starts `go`; the handler reports to the listeners once [ProcessHandler.startNotify] is called. */
  @Throws(IOException::class)
  fun createProcessHandler(): OSProcessHandler {
    val command = listOf(System.getProperty("go.executable", "go")) + parameters
    val process = ProcessBuilder(command).directory(workDirectory?.let(::File)).apply { environment() += extraEnvironment }.start()
    return OSProcessHandler(process, command.joinToString(" ")).also { handler -> listeners.forEach(handler::addProcessListener) }
  }

  /** Runs `go` in the background and hands its [ExecutionResult] to [callback] once it ended (or could not start). */
  fun executeWithProgress(callback: (ExecutionResult?) -> Unit) {
    thread(isDaemon = true, name = presentableName ?: "go") {
      val handler = try {
        createProcessHandler()
      }
      catch (e: IOException) {
        callback(ExecutionResult(ExecutionResult.Status.ERROR, e.message ?: e.toString()))
        return@thread
      }
      patchers.forEach { it(handler) }
      handler.startNotify()
      handler.waitFor()
      val status = when {
        handler.isDestroyed -> ExecutionResult.Status.CANCELLED
        handler.exitCode == 0 -> ExecutionResult.Status.SUCCEEDED
        else -> ExecutionResult.Status.FAILED
      }
      callback(ExecutionResult(status, "go exited with code ${handler.exitCode}"))
    }
  }

  class ExecutionResult(val status: Status, val message: String?) {
    /** ERROR: `go` could not be run at all. */
    enum class Status { SUCCEEDED, FAILED, CANCELLED, ERROR }
  }

  companion object {
    @JvmStatic
    fun `in`(project: Project, module: Module?): GoExecutor = GoExecutor(project, module)
  }
}

/** Keeps what a process printed, chunk by chunk, per stream. */
class GoHistoryProcessListener : ProcessListener {
  val stdout: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
  val stderr: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

  override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
    when (outputType) {
      ProcessOutputTypes.STDOUT -> stdout += event.text
      ProcessOutputTypes.STDERR -> stderr += event.text
    }
  }
}
