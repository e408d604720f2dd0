/*
 * Shared helpers for reading Go escape-analysis output: a regex for file:line:column prefixes,
 * category names taken from GoEscapeAnalysisEventType entries, a lookup from name to type, and a
 * conversion from compiler positions to document offsets.
 */
package com.intellij.go.performance.escapeAnalysis

import com.selradex.analysis.GoAnalysisOffsetMapper
import com.intellij.go.performance.escapeAnalysis.events.GoEscapeAnalysisEventType
import com.intellij.openapi.editor.Document
import java.util.regex.Pattern

/**
 * Captures path, line and column, so "main.go:12:5:" gives "main.go", "12" and "5"; because of
 * \S+, a path containing spaces does not match.
 */
internal val FILE_LOCATION_PATTERN = Pattern.compile("""(\S+\.go):(\d+):(\d+):""")

internal val KNOWN_CATEGORIES: List<String> = GoEscapeAnalysisEventType.entries.map { it.categoryName }

internal val DEFAULT_ENABLED_CATEGORIES: Set<String> =
  GoEscapeAnalysisEventType.entries.filter { it.enabledByDefault }.map { it.categoryName }.toSet()

internal fun categoryNameToEventType(categoryName: String): GoEscapeAnalysisEventType? =
  GoEscapeAnalysisEventType.entries.find { it.categoryName == categoryName }

/**
 * Converts a 1-based line/column from Go compiler output to a document offset.
 * Returns `null` if the line is out of range.
 */
internal fun goCompilerPositionToOffset(document: Document, line: Int, column: Int): Int? { with(document) {
  // Only the line is range-checked here; the column is handed on after conversion to 0-based.
  if (line !in 1..lineCount) return null
  val lineStartOffset = getLineStartOffset(line - 1)
  val lineEndOffset = getLineEndOffset(line - 1)
  return GoAnalysisOffsetMapper(charsSequence)
    .toDocumentOffset(lineStartOffset, lineEndOffset, column - 1)
}}
