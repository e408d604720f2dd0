/*
 * Holds one category string, compared by value and displayed without localization.
 */
package com.intellij.go.performance.escapeAnalysis

import com.intellij.openapi.util.NlsSafe

data class CategoryNodeData(
  @NlsSafe val category: String,
)
