/*
 * Sends usage statistics for escape analysis to the IDE event log under the group
 * "go.escape.analysis", version 1. The fields and events are declared once, registered in that
 * group, and kept private. The trigger functions are the way in: each logs one event with the
 * given values for a project. An analysis launch records scope, environment use, rerun flag,
 * categories, outcome and duration together; the other events record tab shows, closes, reruns and
 * navigation, with where each came from.
 */
package com.intellij.go.performance.escapeAnalysis.statistics

import com.intellij.go.performance.escapeAnalysis.KNOWN_CATEGORIES
import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector
import com.intellij.openapi.project.Project

object GoEscapeAnalysisUsageCollector : CounterUsagesCollector() {
  enum class Outcome { SUCCEEDED, FAILED, CANCELED }
  enum class Scope { PACKAGE, FILE }
  enum class Place { TOOL_WINDOW, TOOL_WINDOW_TAB, EDITOR_NOTIFICATION }
  enum class NavigationSource { FROM_TREE, FROM_FLOW }

  private val GROUP = EventLogGroup("go.escape.analysis", 1)
  private val SCOPE = EventFields.Enum<Scope>("scope")
  private val ENV = EventFields.Boolean("with_env_vars")
  private val RERUN = EventFields.Boolean("is_rerun")
  /**
   * The allowed values for the categories field are KNOWN_CATEGORIES.
   */
  private val CATEGORIES = EventFields.StringList("categories", KNOWN_CATEGORIES)
  private val OUTCOME = EventFields.Enum<Outcome>("outcome")
  private val PLACE = EventFields.Enum<Place>("place")
  /**
   * A vararg event, so all six fields, including the duration in milliseconds, go into a single
   * record.
   */
  private val LAUNCHED = GROUP.registerVarargEvent("analysis.launched", SCOPE, ENV, RERUN, CATEGORIES, OUTCOME, EventFields.DurationMs)
  private val TAB_SHOWN = GROUP.registerEvent("results.tab.shown")
  private val CLOSED = GROUP.registerEvent("results.closed", PLACE)
  private val RERUN_CLICKED = GROUP.registerEvent("rerun", PLACE)
  private val NAVIGATED = GROUP.registerEvent("navigated.to.editor", EventFields.Enum<NavigationSource>("source"))

  override fun getGroup(): EventLogGroup = GROUP

  fun triggerAnalysisLaunched(
    project: Project, scope: Scope, withEnvVars: Boolean, isRerun: Boolean, categories: Set<String>, outcome: Outcome, durationMs: Long,
  ) = LAUNCHED.log(project, SCOPE.with(scope), ENV.with(withEnvVars), RERUN.with(isRerun), CATEGORIES.with(categories.toList()),
                   OUTCOME.with(outcome), EventFields.DurationMs.with(durationMs))

  fun triggerResultsTabShown(project: Project) = TAB_SHOWN.log(project)
  /**
   * The close, rerun and navigation events each take one enum value, so only the listed places and
   * sources can be logged.
   */
  fun triggerClose(project: Project, place: Place) = CLOSED.log(project, place)
  fun triggerRerun(project: Project, place: Place) = RERUN_CLICKED.log(project, place)
  fun triggerNavigationToEditor(project: Project, source: NavigationSource) = NAVIGATED.log(project, source)
}
