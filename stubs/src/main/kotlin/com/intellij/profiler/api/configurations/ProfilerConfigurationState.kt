// Stand-in for the IDE platform's profiler configurations; not the real implementation.
package com.intellij.profiler.api.configurations

/** A profiler configuration as the user named it, with the id of its profiler type. */
class ProfilerConfigurationState(val name: String, val configurationTypeId: String)
