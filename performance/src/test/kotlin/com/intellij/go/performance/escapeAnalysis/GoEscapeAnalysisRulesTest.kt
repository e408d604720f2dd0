/*
 * Runs a real go build with -m=2 and -json on the demo package and feeds the JSON directory and
 * stderr text to the output parser. It then checks event types, codes, relative paths, flow steps
 * and that no message is blank. A second part feeds hand-written JSON of odd shapes, to show that
 * bad values are skipped without stopping the read.
 */
package com.intellij.go.performance.escapeAnalysis

import com.intellij.go.performance.escapeAnalysis.action.GoEscapeAnalysisOutputParser
import com.intellij.go.performance.escapeAnalysis.events.GoEscapeAnalysisEventFactory.classify
import com.intellij.go.performance.escapeAnalysis.events.GoEscapeAnalysisEventType.*
import com.intellij.go.performance.writeDemoPackage
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.platform.eel.LocalEelDescriptor
import java.nio.file.Path
import java.time.Duration
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.assertTimeoutPreemptively
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Rules that escape analysis rests on, on the output of a real `go build -gcflags=-m=2 -json=0,DIR`. */
class GoEscapeAnalysisRulesTest {
  @TempDir
  lateinit var dir: Path

  @AfterEach
  fun tearDown() = ApplicationManager.disposeApplication()

  @Test
  fun `the parser merges the compiler's JSON files and text output, JSON first, without duplicates`() {
    val pkg = writeDemoPackage(dir.resolve("demo"))
    val out = dir.resolve("out")
    // -o /dev/null discards the binary, since only the diagnostics are used.
    val go = ProcessBuilder("go", "build", "-gcflags=-m=2 -json=0,$out", "-o", "/dev/null", ".").directory(pkg.toFile()).start()
    val stderr = go.errorStream.bufferedReader().readText()
    assertEquals(0, go.waitFor())
    // pkg is passed as the base, and file paths then come back relative to it, as the filePath
    // check below shows.
    val lines = service<GoEscapeAnalysisOutputParser>().parse(out, listOf(stderr), pkg.toString(), LocalEelDescriptor)
    // Lists the event type and code of every non-Other line at one position, in parser order.
    fun at(line: Int, column: Int) = lines.filter { it.line == line && it.column == column && it.eventType != Other }.map { it.eventType to it.code }
    // At 8:2 the JSON escape diagnostic comes first, followed by the text 'moved to heap' line,
    // which has no code.
    assertEquals(listOf(EscapesToHeap to "escape", MovedToHeap to null), at(8, 2))
    assertEquals(listOf(CanInline to "canInlineFunction"), at(7, 6))
    assertEquals(listOf(LeakedParam to "leak"), at(14, 11))
    assertEquals(listOf(InliningCall to null), at(25, 15))
    val escape = lines.first { it.code == "escape" && it.line == 8 }
    assertEquals("main.go" to false, escape.filePath to escape.isAbsolutePath)
    // flowChain[1] is the address-of step at 9:9, with its file kept relative.
    assertEquals(GoEscapeAnalysisState.FlowStep("from main.go:9:9: escflow:      from &p (address-of)", "main.go", 9, 9, false), escape.flowChain[1])
    assertTrue(lines.none { it.message.isBlank() })
    // A cannotInlineFunction diagnostic is kept but classified as Other.
    assertEquals(Other, lines.single { it.code == "cannotInlineFunction" }.eventType)
    // classify also reads the message: code escape with 'moved to heap' yields MovedToHeap.
    assertEquals(MovedToHeap, classify("escape", "moved to heap: x").type)

    // Values of the wrong shape are skipped and the diagnostics after them still read.
    val odd = dir.resolve("odd").createDirectories()
    val good = """{"range":{"start":{"line":3,"character":2}},"code":"escape","message":"x escapes to heap"}"""
    // Four top-level values on one line: a file header, an object whose range is a string, a bare
    // number and a valid diagnostic.
    odd.resolve("odd.json").writeText("""{"file":"$pkg/odd.go"} {"range":"3:2","message":"bad"} 7 $good""")
    // The timeout makes a parser that loops on malformed input fail instead of hanging the suite.
    val oddLines = assertTimeoutPreemptively(Duration.ofSeconds(20)) { service<GoEscapeAnalysisOutputParser>().parse(odd, emptyList(), pkg.toString(), LocalEelDescriptor) }
    // Only the valid diagnostic survives, rendered as file:line:column: message, with the file
    // name taken from the header.
    assertEquals(listOf("odd.go:3:2: x escapes to heap"), oddLines.map { it.text })
  }
}
