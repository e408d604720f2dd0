/*
 * Lists four coarse severity groups for escape analysis events.
 */
package com.intellij.go.performance.escapeAnalysis.events

enum class GoEscapeAnalysisEventSeverity { Allocation, LeakedParam, Inlining, Other }
