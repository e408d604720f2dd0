/*
 * Decides whether a finished terminal command involves Go profiling, and supplies the pprof
 * tooltip texts, tooltip id and tool list index for the base class. No header is overridden, so
 * the base class shows the tooltip without one.
 */
package com.selradex.terminal.listeners

import com.intellij.go.performance.toolwindow.PPROF_TOOL_INDEX
import com.selradex.i18n.GoBundle
import java.util.regex.Pattern

class GoPprofTerminalListener : GoOptimizationToolsTerminalListener() {
  override val tooltipId: String = "go.pprof.terminal.promotion"
  override val toolIndex = PPROF_TOOL_INDEX

  override fun shouldShowPromotion(command: String?): Boolean {
    if (command == null) return false
    // Any one test is enough; `go test -cpuprofile cpu.out` passes through the flag pattern alone.
    return command.contains("go tool pprof")
           || PPROF_COMMAND_PATTERN.matcher(command).find()
           || PPROF_PROFILE_FLAG_PATTERN.matcher(command).find()
  }

  override val promotionText: String
    get() = GoBundle.message("go.pprof.terminal.promotion.text")

  override val openLabel: String
    get() = GoBundle.message("go.pprof.terminal.promotion.open")

  override val skipLabel: String
    get() = GoBundle.message("go.pprof.terminal.promotion.skip")
}

/**
 * Matches pprof as a command word at the start or after `;`, `&`, `|` or `(`, optionally preceded
 * by `VAR=value` assignments and a path. For example, in `GOOS=linux ./bin/pprof x`, `GOOS=linux `
 * and `./bin/` are consumed before `pprof`.
 */
internal val PPROF_COMMAND_PATTERN: Pattern = Pattern.compile(
  """(?:^|[;&|(])\s*(?:\w+=\S*\s+)*(?:\S*/)?pprof(?:\s|$)"""
)

/**
 * A single-dash profile flag followed by `=` or whitespace, such as `-memprofile=mem.out`.
 */
internal val PPROF_PROFILE_FLAG_PATTERN: Pattern = Pattern.compile(
  """-(cpu|mem|block|mutex)profile[=\s]"""
)
