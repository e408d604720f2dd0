/*
 * Remembers the parameters of each escape-analysis launch in a per-project map keyed by package
 * directory. A later rerun can then find the launch behind the active results and start it again
 * with the current category filter.
 */
package com.intellij.go.performance.escapeAnalysis.toolwindow.settings

import com.intellij.go.performance.escapeAnalysis.GoEscapeAnalysisService
import com.intellij.go.performance.escapeAnalysis.action.GoEscapeAnalysisCommandParams
import com.intellij.go.performance.escapeAnalysis.action.GoEscapeAnalysisCommandRunner
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import java.util.concurrent.ConcurrentHashMap

/**
 * Project user-data key for that map. A later launch for the same package directory overwrites the
 * earlier entry.
 */
private val RUNS_BY_PACKAGE_DIR = Key.create<MutableMap<String, GoEscapeAnalysisCommandParams>>("go.escape.analysis.runs.by.package.dir")

/** Starts escape analysis for [params] and keeps them, by package directory, for [rerunEscapeAnalysis]. */
fun runEscapeAnalysis(params: GoEscapeAnalysisCommandParams) {
  val project = params.project
  // The map is created lazily on the first launch in a project and lives in the project's user
  // data from then on.
  val runs = project.getUserData(RUNS_BY_PACKAGE_DIR) ?: ConcurrentHashMap<String, GoEscapeAnalysisCommandParams>().also { project.putUserData(RUNS_BY_PACKAGE_DIR, it) }
  runs[params.packageDirPath] = params
  project.service<GoEscapeAnalysisService>().startAnalysis(project.service<GoEscapeAnalysisCommandRunner>(), params)
}

/** Reruns the run that produced the selected results tab, with that tab's filter. */
fun rerunEscapeAnalysis(project: Project) {
  val service = project.service<GoEscapeAnalysisService>()
  // Returns without doing anything when no launch was recorded for the active results' package
  // directory, including when the map was never created.
  val run = project.getUserData(RUNS_BY_PACKAGE_DIR)?.get(service.activeAnalysis.packageDir) ?: return
  // The stored parameters are copied with isRerun set and the enabled categories replaced by those
  // the service holds now.
  runEscapeAnalysis(run.copy(isRerun = true, enabledCategories = service.getEnabledCategories()))
}
