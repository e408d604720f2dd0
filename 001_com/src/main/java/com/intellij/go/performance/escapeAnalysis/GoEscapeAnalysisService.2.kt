package com.intellij.go.performance.escapeAnalysis

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.Key
import java.nio.file.Path

private val LOG = Logger.getInstance(GoEscapeAnalysisService::class.java)

private val CLOSED_FROM_NOTIFICATION = Key.create<Boolean>("go.escape.analysis.closed.from.notification")
private val LOADING_TAB = Key.create<Boolean>("go.escape.analysis.loading.tab")

/**
 * Groups lines by resolved file, keeping input order within each file; lines with no filePath, or
 * whose path cannot be resolved, are dropped.
 */
internal fun indexOutputLinesByPath(outputLines: List<OutputLine>, packageDir: String): Map<Path, List<OutputLine>> {
  if (outputLines.isEmpty() || packageDir.isEmpty()) {
    return emptyMap()
  }
  // Normalized once so every relative path resolves against the same base.
  val packagePath = Path.of(packageDir).normalize()
  val result = HashMap<Path, MutableList<OutputLine>>()
  for (outputLine in outputLines) {
    val rawPath = outputLine.filePath ?: continue
    val resolved = resolvePath(rawPath, outputLine.isAbsolutePath, packagePath) ?: continue
    result.getOrPut(resolved) { mutableListOf() }.add(outputLine)
  }
  return result
}
