/*
 * Pairs a directory path with a package name; both are displayed unlocalized.
 */
package com.intellij.go.performance.escapeAnalysis

import com.intellij.openapi.util.NlsSafe

data class DirectoryNodeData(
  @NlsSafe val path: String,
  @NlsSafe val packageName: String,
)
