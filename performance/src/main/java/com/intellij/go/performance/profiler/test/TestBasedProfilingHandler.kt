/*
 * Adds go test flags so that every profile kind is written as a file into profilesDirectory.
 */
package com.intellij.go.performance.profiler.test

import com.intellij.go.performance.profiler.TestBasedProfilerState
import com.selradex.execution.GoRunConfigurationBase
import com.selradex.execution.GoRunningState
import com.selradex.util.GoExecutor

/** Profiles a `go test` run through the test flags; the test binary also goes to the profiles directory, not the package. */
object TestBasedProfilingHandler {
  /**
   * configuration and state are accepted but not read here.
   */
  @Suppress("UNUSED_PARAMETER")
  fun setupProfiling(
    configuration: GoRunConfigurationBase<*>,
    executor: GoExecutor,
    state: GoRunningState<*>,
    profilerState: TestBasedProfilerState,
  ) {
    val dir = profilerState.profilesDirectory
    executor.withParameters("-o", dir.resolve("test.bin").toString())
    for (profile in listOf("cpu", "mem", "block", "mutex")) {
      // Each kind adds one flag pair. For example, mem gives -memprofile DIR/mem.pprof. The tests
      // read these four files back.
      executor.withParameters("-${profile}profile", dir.resolve("$profile.pprof").toString())
    }
  }
}
