package com.intellij.go.performance.escapeAnalysis.toolwindow

import com.intellij.go.performance.GoPerformanceBundle
import com.intellij.go.performance.escapeAnalysis.GoEscapeAnalysisState
import com.intellij.go.performance.escapeAnalysis.events.GoEscapeAnalysisEventFactory
import com.intellij.go.performance.escapeAnalysis.editor.FILE_LOC_SPLIT
import com.intellij.go.performance.escapeAnalysis.isCompilerPseudoPath
import kotlinx.html.BODY
import kotlinx.html.HTMLTag
import kotlinx.html.a
import kotlinx.html.b
import kotlinx.html.body
import kotlinx.html.br
import kotlinx.html.div
import kotlinx.html.html
import kotlinx.html.span
import kotlinx.html.stream.createHTML
import kotlinx.html.style
import kotlinx.html.unsafe

/**
 * The flow-chain section of the detail renderer. Steps whose
 * `displayText` starts with `flow:` emit as plain escaped text; other
 * steps emit as clickable `nav:<resolved>:<line>:<col>` links when their
 * location can be resolved, and as plain text otherwise.
 */
internal fun BODY.flowChain(detail: GoEscapeAnalysisDetailBuilder.DetailData, packageDir: String) {
  if (detail.flowChain.isEmpty()) return

  br(); br()
  b { +GoPerformanceBundle.message("go.escape.analysis.flow.label") }
  br()

  for (step in detail.flowChain) {
    val text = step.displayText
    if (text.startsWith("flow:")) {
      +text
    } else {
      // Strip "from " first so FILE_LOC_SPLIT sees the location at the start.
      val display = text.removePrefix("from ")
      +"\u00A0\u00A0\u2193 "
      val match = FILE_LOC_SPLIT.matchEntire(display)
      val filePath = step.filePath
      val navPath = filePath?.let { resolveNavPath(packageDir, it, step.isAbsolutePath) }
      // A link is emitted only when the text splits into location and message, a path resolves,
      // and the line is positive. Otherwise the whole text prints as plain, so no step is dropped.
      if (match != null && navPath != null && step.line > 0) {
        val locPart = match.groupValues[1]
        val msgPart = match.groupValues[2]
        a(href = "nav:$navPath:${step.line}:${step.column}") { +locPart }
        // An empty message part adds no trailing ": ".
        if (msgPart.isNotEmpty()) +": $msgPart"
      } else {
        +display
      }
    }
    br()
  }
}

/**
 * Relative paths are resolved against the package directory.
 * Absolute paths pass through unchanged; compiler-pseudo paths yield null.
 */
fun resolveNavPath(packageDir: String, filePath: String, isAbsolute: Boolean): String? {
  if (isCompilerPseudoPath(filePath)) return null
  // Example: packageDir "pkg" and relative "a.go" give "pkg/a.go". An empty packageDir leaves the
  // relative path unchanged.
  return if (!isAbsolute && packageDir.isNotEmpty()) "$packageDir/$filePath" else filePath
}

/**
 * Emit the explanation hint when one is available.
 * Silent no-op when [hint] is null.
 */
internal fun BODY.heuristicExplanation(hint: String?) {
  if (hint == null) return
  br()
  iconSrc("com.selradex.icons.GoEscapeAnalysisEventIcons.HINT")
  +"\u00A0"
  span {
    style = "color: gray"
    +hint
  }
}

/** Emit `<icon src='...'/>` as raw HTML. The `icon` tag is not standard HTML. */
internal fun HTMLTag.iconSrc(src: String) {
  unsafe { +"""<icon src='$src'/>""" }
}

/**
 * Emit the original compiler message block.
 */
internal fun BODY.originalMessage(text: String) {
  br(); br()
  div {
    style = "border-top: 1px solid gray; margin: 4px 0; padding-top: 4px"
    span {
      style = "color: gray; font-size: 10px"
      +GoPerformanceBundle.message("go.escape.analysis.output.message", text)
    }
  }
}

/** The detail pane's HTML for one finding: name, position, message, flow links, hint and the compiler's line. */
class GoEscapeAnalysisDetailBuilder(private val packageDir: String) {
  data class DetailData(
    val name: String,
    val line: Int,
    val column: Int,
    val filePath: String,
    val originalText: String,
    val message: String,
    val flowChain: List<GoEscapeAnalysisState.FlowStep>,
    val code: String?,
    val isAbsolutePath: Boolean,
  )

  fun build(detail: DetailData): String = createHTML(prettyPrint = false).html {
    body {
      style = "font-family: sans-serif; font-size: 10px; padding: 8px;"
      b { +detail.name }
      span {
        style = "color: gray"
        +"  ${detail.filePath}:${detail.line}:${detail.column}"
      }
      br()
      +detail.message
      flowChain(detail, packageDir)
      heuristicExplanation(GoEscapeAnalysisEventFactory.classify(detail.code, detail.message).type.explanation(detail.message))
      originalMessage(detail.originalText)
    }
  }
}
