package com.selradex.terminal.listeners

/**
 * Only this window id starts setup.
 */
internal const val TERMINAL_TOOL_WINDOW_ID = "Terminal"

/**
 * Also compared with the toolbar button's accessible name.
 */
internal const val GO_OPTIMIZATION_TOOL_WINDOW_ID = "Go Optimization"
