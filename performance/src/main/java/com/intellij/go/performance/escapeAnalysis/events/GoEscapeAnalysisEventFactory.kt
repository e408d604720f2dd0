/*
 * Maps a compiler diagnostic to an escape analysis event type, using the JSON code when it is
 * known and the message otherwise.
 */
package com.intellij.go.performance.escapeAnalysis.events

import com.intellij.go.performance.escapeAnalysis.events.GoEscapeAnalysisEventType.CanInline
import com.intellij.go.performance.escapeAnalysis.events.GoEscapeAnalysisEventType.EscapesToHeap
import com.intellij.go.performance.escapeAnalysis.events.GoEscapeAnalysisEventType.LeakedParam
import com.intellij.go.performance.escapeAnalysis.events.GoEscapeAnalysisEventType.MovedToHeap

class GoEscapeAnalysisEvent(val type: GoEscapeAnalysisEventType)

object GoEscapeAnalysisEventFactory {
  /** By the `code` of the compiler's JSON diagnostic (refined by the message), else by the message alone. */
  fun classify(code: String?, message: String): GoEscapeAnalysisEvent {
    val byMessage = classifyByMessage(message)
    // "escape" or "escapes" give EscapesToHeap unless the message matches MovedToHeap; "leak" and
    // "canInlineFunction" ignore the message; a null or unknown code uses the message result.
    val type = when (code) {
      "escape", "escapes" -> if (byMessage == MovedToHeap) MovedToHeap else EscapesToHeap
      "leak" -> LeakedParam
      "canInlineFunction" -> CanInline
      else -> byMessage
    }
    return GoEscapeAnalysisEvent(type)
  }

  /** The first type whose filter pattern the message contains, else [GoEscapeAnalysisEventType.Other]. */
  fun classifyByMessage(message: String): GoEscapeAnalysisEventType {
    val lower = message.lowercase()
    // The message is lowercased, so a pattern with uppercase letters never matches; when several
    // patterns occur, the earliest enum entry wins.
    return GoEscapeAnalysisEventType.entries.firstOrNull { it.filterPattern in lower } ?: GoEscapeAnalysisEventType.Other
  }
}
