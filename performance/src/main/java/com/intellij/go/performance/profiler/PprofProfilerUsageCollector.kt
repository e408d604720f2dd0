/*
 * Counts pprof profiler launches for feature-usage statistics in the go.pprof.profiler event
 * group, version 1.
 */
package com.intellij.go.performance.profiler

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector
import com.intellij.openapi.project.Project

object PprofProfilerUsageCollector : CounterUsagesCollector() {
  private val GROUP = EventLogGroup("go.pprof.profiler", 1)

  override fun getGroup(): EventLogGroup = GROUP

  /**
   * The configuration_type field lists the pprof configuration type id as its allowed value.
   * triggerUsed logs the id it is given.
   */
  private val USED = GROUP.registerEvent("used", EventFields.String("configuration_type", listOf(PPROF_CONFIGURATION_TYPE_ID)))

  fun triggerUsed(project: Project, configId: String) = USED.log(project, configId)
}
