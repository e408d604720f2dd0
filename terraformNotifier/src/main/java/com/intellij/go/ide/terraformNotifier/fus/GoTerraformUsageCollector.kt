/*
 * Logs a usage-statistics counter event each time the Terraform plugin badge is shown, with the
 * event registered in the group that getGroup exposes.
 */
package com.intellij.go.ide.terraformNotifier.fus

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.EventId
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector
import com.intellij.openapi.project.Project

object GoTerraformUsageCollector : CounterUsagesCollector() {
  private val GROUP = EventLogGroup("go.terraform.promotion", 2)

  override fun getGroup(): EventLogGroup {
    return GROUP
  }

  /**
   * Must stay below GROUP, because object properties initialize in declaration order.
   */
  private val BADGE_SHOWN = GROUP.registerEvent("terraform.plugin.badge.shown")
  
  /**
   * The nullable project is passed unchanged to the event log.
   */
  fun logBadgeShown(project: Project?) {
    BADGE_SHOWN.log(project)
  }
}
