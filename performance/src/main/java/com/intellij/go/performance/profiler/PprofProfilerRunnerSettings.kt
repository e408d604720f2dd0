package com.intellij.go.performance.profiler

import com.intellij.execution.configurations.RunnerSettings

/** The runner settings of [PprofProfilerRunner]; they switch on [PprofConfigurationExtension]. */
class PprofProfilerRunnerSettings : RunnerSettings
