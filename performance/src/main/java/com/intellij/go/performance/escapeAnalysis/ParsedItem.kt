/*
 * Holds the data behind result tree nodes: a parsed finding with its file, package, optional type,
 * function, category and detail, plus one results tab's lines and filter.
 */
package com.intellij.go.performance.escapeAnalysis

import com.intellij.openapi.util.NlsSafe

data class ParsedItem(
  val file: String,
  val filePath: String,
  val directory: String,
  val packageName: String,
  val typeName: String?,
  val funcName: String,
  val category: String,
  val detail: DetailNodeData,
)

data class TypeNodeData(@NlsSafe val name: String)

data class FunctionNodeData(@NlsSafe val name: String)

/**
 * enabledCategories is marked volatile, so a write from one thread is visible to other threads
 * that read the tab's filter.
 */
internal class TabData(val outputLines: List<OutputLine>, val packageDir: String, @Volatile var enabledCategories: Set<String>)
