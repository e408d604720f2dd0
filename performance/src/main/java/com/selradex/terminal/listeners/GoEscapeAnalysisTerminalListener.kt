/*
 * Recognises terminal commands that compile Go code with compiler flags asking for escape-analysis
 * output, and supplies the tooltip texts, tooltip id and tool list index that the shared base
 * class uses to promote the escape-analysis tool. Hooking into the terminal and showing the
 * tooltip are left to the base class.
 */
package com.selradex.terminal.listeners

import com.intellij.go.performance.toolwindow.ESCAPE_ANALYSIS_TOOL_INDEX
import com.selradex.i18n.GoBundle
import java.util.regex.Pattern

class GoEscapeAnalysisTerminalListener : GoOptimizationToolsTerminalListener() {
  override val tooltipId: String = "go.escape.analysis.terminal.promotion"
  override val toolIndex = ESCAPE_ANALYSIS_TOOL_INDEX

  override fun shouldShowPromotion(command: String?): Boolean {
    if (command == null) return false
    // All three checks must hold; for example `go build -gcflags="-m" ./...` passes, because the
    // pattern matches `-gcflags`, `=`, the quote, no further characters, then `-m`.
    return command.contains("go build") && command.contains("-gcflags") && ESCAPE_FLAG_PATTERN.matcher(command).find()
  }

  override val promotionHeader: String
    get() = GoBundle.message("go.escape.analysis.terminal.promotion.header")

  override val promotionText: String
    get() = GoBundle.message("go.escape.analysis.terminal.promotion.text")

  override val openLabel: String
    get() = GoBundle.message("go.escape.analysis.terminal.promotion.open")

  override val skipLabel: String
    get() = GoBundle.message("go.escape.analysis.terminal.promotion.skip")
}

/**
 * After `-gcflags` comes one or more `=` or whitespace, an optional quote, then any run of
 * non-quote characters before `-m`, so `-gcflags='all=-N -m'` matches but a `-m` after a closing
 * quote does not.
 */
internal val ESCAPE_FLAG_PATTERN: Pattern = Pattern.compile("""-gcflags[=\s]+["']?[^"']*-m""")
