/*
 * Declares the counter event group for welcome-screen tab banners, whose shown, clicked and closed
 * events each record which promotion banner fired them.
 */
package com.intellij.go.frontback.statistics

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector

object GoWelcomeScreenTabUsageCollector : CounterUsagesCollector() {
  enum class PromotionBanner { Go126Features }

  private val GROUP = EventLogGroup("go.welcome.screen.tab", 1)
  /**
   * Values are limited to the PromotionBanner constants.
   */
  private val PROMOTION_KIND = EventFields.Enum<PromotionBanner>("promotion_kind")
  val BANNER_SHOWN = GROUP.registerEvent("banner.shown", PROMOTION_KIND)
  val BANNER_CLICKED = GROUP.registerEvent("banner.clicked", PROMOTION_KIND)
  val BANNER_CLOSED = GROUP.registerEvent("banner.closed", PROMOTION_KIND)

  override fun getGroup(): EventLogGroup = GROUP
}
