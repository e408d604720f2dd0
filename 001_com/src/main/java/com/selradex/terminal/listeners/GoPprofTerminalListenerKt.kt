package com.selradex.terminal.listeners

import java.util.regex.Pattern

/**
 * pprof must start a command; "./bin/pprof" matches, "mypprof" doesn't.
 */
internal val PPROF_COMMAND_PATTERN: Pattern = Pattern.compile(
  """(?:^|[;&|(])\s*(?:\w+=\S*\s+)*(?:\S*/)?pprof(?:\s|$)"""
)

internal val PPROF_PROFILE_FLAG_PATTERN: Pattern = Pattern.compile(
  """-(cpu|mem|block|mutex)profile[=\s]"""
)
