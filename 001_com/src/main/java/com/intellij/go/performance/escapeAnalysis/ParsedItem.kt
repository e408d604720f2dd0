package com.intellij.go.performance.escapeAnalysis

import com.intellij.openapi.util.NlsSafe

/** One finding as the results tree shows it: where it is (directory, file, type, function) and its detail. */
data class ParsedItem(
  val file: String,
  val fileAbsPath: String,
  val directory: String,
  val packageName: String,
  val typeName: String?,
  val funcName: String,
  val category: String,
  val detail: DetailNodeData,
)

data class TypeNodeData(@NlsSafe val name: String)

data class FunctionNodeData(@NlsSafe val name: String)

/** What one results tab shows, and the categories enabled in it. */
internal class TabData(val outputLines: List<OutputLine>, val packageDir: String, @Volatile var enabledCategories: Set<String>)
