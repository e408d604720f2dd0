package com.intellij.go.performance.escapeAnalysis.toolwindow.settings

import com.intellij.go.performance.escapeAnalysis.GoEscapeAnalysisService
import com.intellij.go.performance.escapeAnalysis.action.GoEscapeAnalysisCommandParams
import com.intellij.go.performance.escapeAnalysis.action.GoEscapeAnalysisCommandRunner
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key

private val LAST_RUN = Key.create<GoEscapeAnalysisCommandParams>("go.escape.analysis.last.run")

/** Starts escape analysis for [params] and keeps them for [rerunEscapeAnalysis]. */
fun runEscapeAnalysis(params: GoEscapeAnalysisCommandParams) {
  val project = params.project
  project.putUserData(LAST_RUN, params)
  project.service<GoEscapeAnalysisService>().startAnalysis(project.service<GoEscapeAnalysisCommandRunner>(), params)
}

fun rerunEscapeAnalysis(project: Project) {
  val last = project.getUserData(LAST_RUN) ?: return
  runEscapeAnalysis(last.copy(isRerun = true, enabledCategories = project.service<GoEscapeAnalysisService>().getEnabledCategories()))
}
