// Stand-in for the Go language layer's run-configuration extensions; not the real implementation.
package com.selradex.execution.extension

import com.intellij.execution.configurations.RunnerSettings
import com.intellij.execution.target.TargetedCommandLineBuilder
import com.intellij.openapi.extensions.ExtensionPointName
import com.selradex.execution.GoRunConfigurationBase
import com.selradex.execution.GoRunningState
import com.selradex.execution.GoRunningState.CommandLineType
import com.selradex.util.GoExecutor
import java.nio.file.Path

/** Build overlay entry: the build sees [replacement]'s content at [path] (a file that may not exist on disk). */
class OverlayReplacement(val path: Path, val replacement: Path)

/** Registered in plugin.xml as `com.selradex.runConfigurationExtension`; the running states call it. */
abstract class GoRunConfigurationExtension {
  abstract fun isApplicableFor(configuration: GoRunConfigurationBase<*>): Boolean
  abstract fun isEnabledFor(applicableConfiguration: GoRunConfigurationBase<*>, runnerSettings: RunnerSettings?): Boolean

  open fun contributeOverlayReplacements(
    configuration: GoRunConfigurationBase<*>, runnerSettings: RunnerSettings?, state: GoRunningState<out GoRunConfigurationBase<*>>, overlayDir: Path,
  ): List<OverlayReplacement> = emptyList()

  open fun patchCommandLine(
    configuration: GoRunConfigurationBase<*>, runnerSettings: RunnerSettings?, cmdLine: TargetedCommandLineBuilder, runnerId: String,
    state: GoRunningState<out GoRunConfigurationBase<*>>, commandLineType: CommandLineType,
  ) {}

  open fun patchExecutor(
    configuration: GoRunConfigurationBase<*>, runnerSettings: RunnerSettings?, executor: GoExecutor, runnerId: String,
    state: GoRunningState<out GoRunConfigurationBase<*>>, commandLineType: CommandLineType,
  ) {}

  companion object {
    @JvmField val EP_NAME = ExtensionPointName.create<GoRunConfigurationExtension>("com.selradex.runConfigurationExtension")
  }
}
