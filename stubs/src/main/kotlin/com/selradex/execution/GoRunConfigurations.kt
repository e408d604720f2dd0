// Stand-in for the Go language layer's run configurations and running states; not the real implementation.
package com.selradex.execution

import com.google.gson.Gson
import com.intellij.execution.DefaultExecutionResult
import com.intellij.execution.ExecutionException
import com.intellij.execution.ExecutionResult
import com.intellij.execution.Executor
import com.intellij.execution.configurations.RunProfile
import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.process.OSProcessHandler
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.process.ProcessListener
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.runners.ProgramRunner
import com.intellij.execution.target.TargetedCommandLineBuilder
import com.intellij.execution.ui.ConsoleViewImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolderBase
import com.selradex.execution.extension.GoRunConfigurationExtension
import com.selradex.util.GoExecutor
import com.selradex.util.GoHistoryProcessListener
import java.nio.file.Files
import kotlin.io.path.writeText

/** A Go run configuration working on the package in [workingDirectory]. */
abstract class GoRunConfigurationBase<S : RunProfileState>(val project: Project, override val name: String, val workingDirectory: String) : RunProfile {
  abstract override fun getState(environment: ExecutionEnvironment): S
}

/** A configuration that builds a binary of its package and runs it. */
abstract class GoBuildingRunConfiguration(project: Project, name: String, workingDirectory: String) :
  GoRunConfigurationBase<GoBuildingRunningState>(project, name, workingDirectory) {
  override fun getState(environment: ExecutionEnvironment) = GoBuildingRunningState(environment, this)
}

abstract class GoRunningState<T : GoRunConfigurationBase<*>>(val environment: ExecutionEnvironment, val configuration: T) : UserDataHolderBase(), RunProfileState {
  enum class CommandLineType { BUILD, RUN }

  /** The run-configuration extensions from plugin.xml that apply to this run. */
  protected val extensions: List<GoRunConfigurationExtension>
    get() = GoRunConfigurationExtension.EP_NAME.extensionList
      .filter { it.isApplicableFor(configuration) && it.isEnabledFor(configuration, environment.runnerSettings) }

  /** A `go` run in the package directory with [parameters], patched by the extensions for [type]. */
  protected fun goExecutor(type: CommandLineType, vararg parameters: String): GoExecutor =
    GoExecutor.`in`(configuration.project, null).withWorkDirectory(configuration.workingDirectory).withParameters(*parameters).also { executor ->
      extensions.forEach { it.patchExecutor(configuration, environment.runnerSettings, executor, environment.runner.runnerId, this, type) }
    }

  /** Shows the process in a new console and starts it. */
  protected fun start(handler: ProcessHandler): ExecutionResult {
    val console = ConsoleViewImpl()
    console.attachToProcess(handler)
    handler.startNotify()
    return DefaultExecutionResult(console, handler)
  }
}

/** Builds the package (with `-overlay` when extensions contribute replacements), then runs the binary with the extensions' environment. */
class GoBuildingRunningState(environment: ExecutionEnvironment, configuration: GoBuildingRunConfiguration) :
  GoRunningState<GoBuildingRunConfiguration>(environment, configuration) {
  override fun execute(executor: Executor, runner: ProgramRunner<*>): ExecutionResult {
    val outDir = Files.createTempDirectory("go-build")
    val overlayDir = Files.createDirectories(outDir.resolve("overlay"))
    val binary = outDir.resolve(configuration.name.replace(Regex("\\W"), "_")).toString()
    val replacements = extensions.flatMap { it.contributeOverlayReplacements(configuration, environment.runnerSettings, this, overlayDir) }
    val parameters = mutableListOf("build", "-o", binary)
    if (replacements.isNotEmpty()) {
      val overlay = mapOf("Replace" to replacements.associate { it.path.toString() to it.replacement.toString() })
      parameters += listOf("-overlay", outDir.resolve("overlay.json").apply { writeText(Gson().toJson(overlay)) }.toString())
    }
    val output = GoHistoryProcessListener()
    val build = goExecutor(CommandLineType.BUILD, *parameters.toTypedArray(), ".").withProcessListener(output).createProcessHandler()
    build.startNotify()
    build.waitFor()
    if (build.exitCode != 0) throw ExecutionException("go build failed: " + output.stderr.joinToString(""))
    val commandLine = TargetedCommandLineBuilder(binary, configuration.workingDirectory)
    extensions.forEach { it.patchCommandLine(configuration, environment.runnerSettings, commandLine, runner.runnerId, this, CommandLineType.RUN) }
    val handler = OSProcessHandler(commandLine.startProcess(), binary)
    handler.addProcessListener(object : ProcessListener {
      override fun processTerminated(event: ProcessEvent) { outDir.toFile().deleteRecursively() }
    })
    return start(handler)
  }
}
