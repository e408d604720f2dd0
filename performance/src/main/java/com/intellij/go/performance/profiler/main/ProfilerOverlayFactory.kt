/*
 * Copies the agent source from resources into the overlay directory and maps it onto a file of the
 * same name in the run configuration's working directory.
 */
package com.intellij.go.performance.profiler.main

import com.selradex.execution.GoBuildingRunningState
import com.selradex.execution.extension.OverlayReplacement
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

/** Adds the profiling agent (Go source shipped with the plug-in) to the main package being built. */
object ProfilerOverlayFactory {
  private const val AGENT_FILE = "pprof_profiler_agent.go"

  fun create(buildingState: GoBuildingRunningState, overlayDir: Path): OverlayReplacement {
    val agent = overlayDir.resolve(AGENT_FILE)
    // The resource must exist beside this class, or the call fails with a NullPointerException. An
    // earlier copy is overwritten.
    javaClass.getResourceAsStream(AGENT_FILE)!!.use { Files.copy(it, agent, StandardCopyOption.REPLACE_EXISTING) }
    // The working directory is made absolute, so a relative one resolves against the IDE's current
    // directory.
    return OverlayReplacement(Path.of(buildingState.configuration.workingDirectory, AGENT_FILE).toAbsolutePath(), agent)
  }
}
