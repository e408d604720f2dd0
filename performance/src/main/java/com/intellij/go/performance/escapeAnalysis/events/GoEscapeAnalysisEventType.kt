/*
 * Classifies Go compiler escape-analysis and inlining diagnostic lines into categories, each
 * carrying a severity, a lowercase match pattern, a default-enabled flag and a presentation.
 * Labels are fetched from the bundle on every access, using the private key prefix. Once a
 * category is chosen, explanation gives a localized hint based on the line's wording, and
 * extractSubject pulls out the variable, parameter or function the line names.
 */
package com.intellij.go.performance.escapeAnalysis.events

import com.intellij.go.performance.GoPerformanceBundle

/**
 * Known classes of Go compiler escape analysis and inlining diagnostic records.
 *
 * @property bundlePrefix part of the i18n keys
 *    (`go.escape.analysis.event.<bundlePrefix>.short.label`, `.category`,
 *    `.category.short`) and is independent of the enum constant names.
 * @property severity taxonomy bucket of this category.
 * @property filterPattern lowercased substring that identifies this category in a diagnostic line.
 * @property enabledByDefault whether this category is enabled by default.
 */
enum class GoEscapeAnalysisEventType(
  private val bundlePrefix: String,
  val severity: GoEscapeAnalysisEventSeverity,
  val filterPattern: String,
  val enabledByDefault: Boolean,
  val presentation: GoEscapeAnalysisEventPresentation,
) {
  EscapesToHeap("escapes.to.heap", GoEscapeAnalysisEventSeverity.Allocation, "escapes to heap", true, GoEscapeAnalysisEventPresentation.EscapeToHeap) {
    // "too large for stack" is checked first, so a line containing both phrases gets the
    // stack-size hint. Returns null when neither phrase appears.
    override fun explanation(message: String): String? {
      val lower = message.lowercase()
      return when {
        "too large for stack" in lower -> GoPerformanceBundle.message("go.escape.analysis.hint.too.large.for.stack")
        "escapes to heap" in lower -> GoPerformanceBundle.message("go.escape.analysis.hint.escapes.to.heap")
        else -> null
      }
    }
  },
  MovedToHeap("moved.to.heap", GoEscapeAnalysisEventSeverity.Allocation, "moved to heap", true, GoEscapeAnalysisEventPresentation.MovedToHeap) {
    override fun explanation(message: String) = GoPerformanceBundle.message("go.escape.analysis.hint.moved.to.heap")
  },
  /**
   * The pattern "leak" matches both "leaking param" and "parameter p leaks" lines.
   */
  LeakedParam("leak.param", GoEscapeAnalysisEventSeverity.LeakedParam, "leak", true, GoEscapeAnalysisEventPresentation.LeakParam) {
    // Matching ignores case. Lines without "to result" get the general hint, so this never returns
    // null.
    override fun explanation(message: String): String = when {
      "to result" in message.lowercase() -> GoPerformanceBundle.message("go.escape.analysis.hint.leak.param.to.result")
      else -> GoPerformanceBundle.message("go.escape.analysis.hint.leak.param")
    }
  },
  CanInline("can.inline", GoEscapeAnalysisEventSeverity.Inlining, "can inline", false, GoEscapeAnalysisEventPresentation.CanInline) {
    override fun explanation(message: String) = GoPerformanceBundle.message("go.escape.analysis.hint.can.inline")
  },
  InliningCall("inlining.call", GoEscapeAnalysisEventSeverity.Inlining, "inlining call to", false, GoEscapeAnalysisEventPresentation.InliningCall) {
    override fun explanation(message: String) = GoPerformanceBundle.message("go.escape.analysis.hint.inlining.call")
  },
  Other("other", GoEscapeAnalysisEventSeverity.Other, "other", false, GoEscapeAnalysisEventPresentation.Other) {
    // Gives a hint only for "does not escape" lines, so unrecognised text yields null.
    override fun explanation(message: String): String? =
      if ("does not escape" in message.lowercase()) GoPerformanceBundle.message("go.escape.analysis.hint.does.not.escape") else null
  };

  /**
   * These three keys are built from bundlePrefix, not from the constant name, and are looked up on
   * each read.
   */
  val shortLabel: String get() = GoPerformanceBundle.message("go.escape.analysis.event.$bundlePrefix.short.label")

  val categoryName: String get() = GoPerformanceBundle.message("go.escape.analysis.event.$bundlePrefix.category")

  val categoryShortLabel: String get() = GoPerformanceBundle.message("go.escape.analysis.event.$bundlePrefix.category.short")

  abstract fun explanation(message: String): String?

  fun extractSubject(message: String): String {
    // Unlike explanation, these delimiters are case-sensitive. For example, "can inline foo with
    // cost 12" gives "foo". If a delimiter is missing, substringAfter and substringBefore return
    // the whole message.
    val raw = when (this) {
      EscapesToHeap -> message.substringBefore(" escapes to heap")
      MovedToHeap -> message.substringAfter("moved to heap:")
      LeakedParam -> leakingParamName(message)
      CanInline -> message.substringAfter("can inline").substringBefore(" with cost")
      InliningCall -> message.substringAfter("inlining call to")
      Other -> message
    }.trim()
    // When trimming leaves nothing, for example a bare "moved to heap:", the full message is
    // returned instead.
    return raw.ifEmpty { message }
  }
}

/**
 * "leaking param: p to result ~r0 level=0" gives " p", and "parameter p leaks to heap" gives "p".
 * The caller trims the result.
 */
private fun leakingParamName(message: String): String = when {
  // Form: parameter p leaks ...
  message.startsWith("parameter ") -> message.removePrefix("parameter ").substringBefore(" leaks")
  // Form: leaking param: p to ... level ...
  "leaking param" in message -> message.substringAfter(":").substringBefore(" to ").substringBefore(" level")
  else -> message
}
