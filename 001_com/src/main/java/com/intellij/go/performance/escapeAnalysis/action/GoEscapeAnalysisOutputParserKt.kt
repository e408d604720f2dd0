@file:JvmName("GoEscapeAnalysisOutputParserKt")

package com.intellij.go.performance.escapeAnalysis.action

import com.intellij.openapi.diagnostic.Logger

internal val LOG = Logger.getInstance(GoEscapeAnalysisOutputParser::class.java)
/**
 * Only files with this extension under the output directory are parsed as JSON.
 */
internal const val OUTPUT_FILE_EXTENSION = "json"

// Plaintext diagnostics usually follow "path/to/file.go:line:column: message".
internal val PLAINTEXT_LINE_PATTERN = Regex("""^(\S+\.go):(\d+):(\d+):\s+(.+?)\s*$""")
