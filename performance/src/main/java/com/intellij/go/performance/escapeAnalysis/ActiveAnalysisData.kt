package com.intellij.go.performance.escapeAnalysis

import java.nio.file.Path

/**
 * The output of an escape analysis run, indexed by file for lookup.
 *
 * [outputLines] is kept alongside [outputLinesByPath], which is derived from it.
 */
internal class ActiveAnalysisData private constructor(
  val outputLines: List<OutputLine>,
  val packageDir: String,
) {
  val outputLinesByPath: Map<Path, List<OutputLine>> = indexOutputLinesByPath(outputLines, packageDir)
  val analyzedFilePaths: Set<Path> get() = outputLinesByPath.keys

  companion object {
    val EMPTY: ActiveAnalysisData = ActiveAnalysisData(emptyList(), packageDir = "")

    /**
     * Reuses the shared EMPTY only when there are no lines and no package directory, so an empty
     * run for a known directory keeps it.
     */
    fun of(outputLines: List<OutputLine>, packageDir: String): ActiveAnalysisData =
      if (outputLines.isEmpty() && packageDir.isEmpty()) EMPTY
      else ActiveAnalysisData(outputLines, packageDir)
  }
}
