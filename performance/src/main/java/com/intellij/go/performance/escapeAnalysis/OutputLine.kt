/*
 * Holds one line of escape-analysis output with its parsed location, flow chain, message and event
 * type.
 */
package com.intellij.go.performance.escapeAnalysis

import com.intellij.go.performance.escapeAnalysis.events.GoEscapeAnalysisEventType

/**
 * Only text, filePath, line and column are required; the rest default to empty, null, Other or
 * false.
 */
data class OutputLine(
  val text: String,
  val filePath: String?,
  val line: Int?,
  val column: Int?,
  val flowChain: List<GoEscapeAnalysisState.FlowStep> = emptyList(),
  val code: String? = null,
  val message: String = "",
  val eventType: GoEscapeAnalysisEventType = GoEscapeAnalysisEventType.Other,
  val isAbsolutePath: Boolean = false,
  val endLine: Int? = null,
  val endColumn: Int? = null,
  val isError: Boolean = false,
)
