package com.intellij.go.performance.escapeAnalysis.toolwindow.results

import kotlin.text.Regex

/**
 * The patterns are unanchored, so a match anywhere inside a name counts.
 */
internal val SYNTHETIC_NAME_PATTERNS = listOf(
    // Compiler-generated temporaries: .autotmp_N
    Regex("""\.autotmp_\d+"""),
    // Compiler-generated names such as ~r0 or ~R1
    Regex("""~[rR]\d+"""),
)
