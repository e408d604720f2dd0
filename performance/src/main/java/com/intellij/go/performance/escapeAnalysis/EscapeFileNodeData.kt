/*
 * Pairs a displayable file name with its path string; equality compares both.
 */
package com.intellij.go.performance.escapeAnalysis

import com.intellij.openapi.util.NlsSafe

data class EscapeFileNodeData(
  @NlsSafe val fileName: String,
  val filePath: String,
)
