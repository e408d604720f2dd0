package com.intellij.go.performance.profiler

import java.nio.file.Path

/** How a run is profiled; kept on the running state under [GO_PPROF_STATE]. */
sealed class GoProfilerState

/** An application: the agent is built into it through a build overlay and answers over HTTP. */
object OverlayBasedProfilerState : GoProfilerState()

/** A `go test` run: the test binary writes its profiles into [profilesDirectory]. */
class TestBasedProfilerState(val profilesDirectory: Path) : GoProfilerState()
