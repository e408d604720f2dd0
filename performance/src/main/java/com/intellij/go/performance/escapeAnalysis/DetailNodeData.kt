/*
 * Immutable value record of one finding: position, category, message and optional flow steps.
 */
package com.intellij.go.performance.escapeAnalysis

import com.intellij.openapi.util.NlsSafe

/**
 * Trailing fields default to empty, null or false, so callers may omit them.
 */
data class DetailNodeData(
  @NlsSafe val name: String,
  val line: Int,
  val column: Int,
  val filePath: String,
  val originalText: String,
  @NlsSafe val category: String,
  val message: String,
  val flowChain: List<GoEscapeAnalysisState.FlowStep> = emptyList(),
  val code: String? = null,
  val isAbsolutePath: Boolean = false,
  val navOffset: Int? = null,
)
