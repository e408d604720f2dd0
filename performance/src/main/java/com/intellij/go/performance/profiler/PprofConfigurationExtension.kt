/*
 * Hooks pprof profiling into Go test and application run configurations, but only for runs started
 * with PprofProfilerRunnerSettings. The profiler state stored under GO_PPROF_STATE on the running
 * state selects the mode. Overlay-based state gets a build overlay plus environment variables for
 * port, token and sampling rates on the RUN command line, and the port and token are saved back on
 * the state. Test-based state is handed to TestBasedProfilingHandler when the executor is patched.
 */
package com.intellij.go.performance.profiler

import com.selradex.execution.GoBuildingRunConfiguration
import com.selradex.execution.GoBuildingRunningState
import com.selradex.execution.GoRunConfigurationBase
import com.selradex.execution.GoRunningState
import com.selradex.execution.GoRunningState.CommandLineType
import com.selradex.execution.application.GoApplicationConfiguration
import com.selradex.execution.extension.GoRunConfigurationExtension
import com.selradex.execution.extension.OverlayReplacement
import com.selradex.execution.testing.GoTestRunConfiguration
import com.selradex.util.GoExecutor
import com.intellij.execution.configurations.RunnerSettings
import com.intellij.execution.target.TargetedCommandLineBuilder
import com.intellij.go.performance.profiler.main.ProfilerOverlayFactory
import com.intellij.go.performance.profiler.main.settings.GoLandProfilerSettings
import com.intellij.go.performance.profiler.test.TestBasedProfilingHandler
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.util.net.NetUtils

import java.nio.file.Path
import java.security.SecureRandom
import java.util.HexFormat

class PprofConfigurationExtension : GoRunConfigurationExtension() {

    override fun isApplicableFor(configuration: GoRunConfigurationBase<*>): Boolean {
        return configuration is GoTestRunConfiguration || configuration is GoApplicationConfiguration
    }

    override fun isEnabledFor(
        applicableConfiguration: GoRunConfigurationBase<*>,
        runnerSettings: RunnerSettings?,
    ): Boolean {
        // Other runners leave the configuration untouched by every hook below.
        return runnerSettings is PprofProfilerRunnerSettings
    }

    @Suppress("UnstableApiUsage")
    override fun contributeOverlayReplacements(
        configuration: GoRunConfigurationBase<*>,
        runnerSettings: RunnerSettings?,
        state: GoRunningState<out GoRunConfigurationBase<*>>,
        overlayDir: Path,
    ): List<OverlayReplacement> {
        // The overlay and the command-line patch both require a building configuration; other
        // configurations get nothing.
        if (configuration !is GoBuildingRunConfiguration) return emptyList()

        val profilerState = state.getUserData(GO_PPROF_STATE)
        if (profilerState !is OverlayBasedProfilerState) return emptyList()

        // A building running state is needed because the overlay factory takes it as input.
        val buildingState = state as? GoBuildingRunningState ?: return emptyList()

        // Exactly one overlay replacement, written under overlayDir.
        return listOf(ProfilerOverlayFactory.create(buildingState, overlayDir))
    }

    override fun patchCommandLine(
        configuration: GoRunConfigurationBase<*>,
        runnerSettings: RunnerSettings?,
        cmdLine: TargetedCommandLineBuilder,
        runnerId: String,
        state: GoRunningState<out GoRunConfigurationBase<*>>,
        commandLineType: CommandLineType,
    ) {
        if (configuration !is GoBuildingRunConfiguration) return

        val profilerState = state.getUserData(GO_PPROF_STATE)
        // Only the RUN command line of an overlay-based run is patched; other command-line types
        // pass through unchanged.
        if (profilerState is OverlayBasedProfilerState && commandLineType == CommandLineType.RUN) {
            val port = NetUtils.findAvailableSocketPort()
            cmdLine.addEnvironmentVariable("GOLAND_PROFILER_PORT", port.toString())

            val token = generateProfilerToken()
            cmdLine.addEnvironmentVariable("GOLAND_PROFILER_TOKEN", token)

            // The rates come from application-level settings and are passed as decimal strings.
            val settings = ApplicationManager.getApplication().service<GoLandProfilerSettings>()
            cmdLine.addEnvironmentVariable("GOLAND_PROFILER_MEM_RATE", settings.memProfileRate.toString())
            cmdLine.addEnvironmentVariable("GOLAND_PROFILER_BLOCK_RATE", settings.blockProfileRate.toString())
            cmdLine.addEnvironmentVariable("GOLAND_PROFILER_MUTEX_FRACTION", settings.mutexProfileFraction.toString())

            // The port and token are stored on the same running state so they can be read back
            // from it after launch.
            state.putUserData(PROFILER_PORT_KEY, port)
            state.putUserData(PROFILER_TOKEN_KEY, token)
        }
    }

    override fun patchExecutor(
        configuration: GoRunConfigurationBase<*>,
        runnerSettings: RunnerSettings?,
        executor: GoExecutor,
        runnerId: String,
        state: GoRunningState<out GoRunConfigurationBase<*>>,
        commandLineType: CommandLineType,
    ) {
        // Test-based profiling is set up only for the RUN command line.
        if (commandLineType != CommandLineType.RUN) return

        val profilerState = state.getUserData(GO_PPROF_STATE)
        // Overlay-based state is ignored here; its setup happens in contributeOverlayReplacements
        // and patchCommandLine.
        if (profilerState is TestBasedProfilerState) {
            TestBasedProfilingHandler.setupProfiling(configuration, executor, state, profilerState)
        }
    }

    /**
     * Thirty-two random bytes, hex-encoded in lowercase, give a fresh 64-character token for every
     * patched run.
     */
    private fun generateProfilerToken(): String {
        val bytes = ByteArray(32)
        SecureRandom().nextBytes(bytes)
        return HexFormat.of().formatHex(bytes)
    }
}
