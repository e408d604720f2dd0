package com.intellij.go.performance.profiler.main

import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.ui.ConsoleView
import com.intellij.openapi.project.Project

/** The console of a profiled run; it delegates to the console it wraps. */
class PprofConsoleWrapper(console: ConsoleView, val project: Project, val processHandler: ProcessHandler) : ConsoleView by console
