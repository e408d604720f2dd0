package com.selradex.terminal.listeners

import java.util.regex.Pattern

/**
 * Matches "-gcflags=-m", "-gcflags '-m -l'" and "-gcflags=all=-m".
 */
internal val ESCAPE_FLAG_PATTERN: Pattern = Pattern.compile("""-gcflags[=\s]+["']?[^"']*-m""")
