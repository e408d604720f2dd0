/*
 * Holds one Go file's escape analysis findings, stored on the file under KEY. The highlighter
 * draws them only when isStale is false and docModStamp equals the editor document's current
 * modification stamp.
 */
package com.intellij.go.performance.escapeAnalysis

import com.intellij.openapi.util.Key

/** A Go file's findings by line then column, and the fingerprint of the document they were placed in. */
class GoEscapeAnalysisState(
  val allocations: Map<Int, Map<Int, List<Allocation>>>,
  val docModStamp: Long,
  val docContentLength: Int,
  val docContentHash: Int,
  val isStale: Boolean,
) {
  /**
   * endLine and endColumn may be null; the highlighter then takes the end of the range from the
   * PSI instead.
   */
  data class Allocation(
    val line: Int,
    val column: Int,
    val category: String,
    val text: String,
    val endLine: Int?,
    val endColumn: Int?,
    val flowChain: List<FlowStep>,
    val code: String?,
  )

  data class FlowStep(val displayText: String, val filePath: String?, val line: Int, val column: Int, val isAbsolutePath: Boolean)
}

object GoEscapeAnalysisStateKey {
  @JvmField
  val KEY: Key<GoEscapeAnalysisState> = Key.create("go.escape.analysis.state")
}
