/*
 * Holds the shapes of the compiler's JSON diagnostics: a range, code and message, plus optional
 * related locations given as URI and range. Every field has a default, so values left out become
 * empty strings or zero line and character positions.
 */
package com.intellij.go.performance.escapeAnalysis.action

internal class JsonFileMetadata(val file: String? = null)

internal class JsonDiagnostic(
  val range: JsonRange = JsonRange(),
  val code: String = "",
  val message: String = "",
  val relatedInformation: List<JsonRelatedInformation>? = null,
)

internal class JsonRelatedInformation(val location: JsonLocation = JsonLocation(), val message: String = "")

internal class JsonLocation(val uri: String = "", val range: JsonRange = JsonRange())

internal class JsonRange(val start: JsonPosition = JsonPosition(), val end: JsonPosition = JsonPosition())

internal class JsonPosition(val line: Long = 0, val character: Long = 0)
