/*
 * Gathers Go escape-analysis diagnostics from two sources into one list of OutputLine values: JSON
 * files under an output directory and "file.go:line:col: message" lines from stderr. Each JSON
 * file starts with a file URI or a metadata object naming the source file. A stream of diagnostic
 * values follows, and each one is converted with its paths made relative to the package directory
 * or mapped into the environment. Plaintext lines are deduplicated among themselves, then dropped
 * when a JSON line shares their key, so JSON results take precedence. Failures in one file or one
 * diagnostic are logged and skipped.
 */
package com.intellij.go.performance.escapeAnalysis.action

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.Strictness
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.intellij.go.performance.escapeAnalysis.GoEscapeAnalysisState
import com.intellij.go.performance.escapeAnalysis.OutputLine
import com.intellij.go.performance.escapeAnalysis.events.GoEscapeAnalysisEventFactory
import com.intellij.go.performance.escapeAnalysis.events.GoEscapeAnalysisEventType
import com.intellij.go.performance.escapeAnalysis.isCompilerPseudoPath
import com.intellij.go.performance.escapeAnalysis.toEnvironmentPath
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.platform.eel.EelDescriptor
import com.intellij.util.PathUtil
import java.io.IOException
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.extension

@Service(Service.Level.APP)
class GoEscapeAnalysisOutputParser {

  fun parse(
    outputDir: Path,
    stderr: List<String>,
    packageDir: String,
    eelDescriptor: EelDescriptor,
  ): List<OutputLine> {
    val jsonLines = parseJsonDiagnostics(outputDir, packageDir, eelDescriptor)
    val plaintextLines = parsePlaintextDiagnostics(stderr)
    // If either side is empty there is nothing to deduplicate across sources, so the two lists are
    // joined as they are.
    if (jsonLines.isEmpty() || plaintextLines.isEmpty()) {
      return jsonLines + plaintextLines
    }
    // Event type is part of the key, so a plaintext message at the same position that classifies
    // differently from the JSON one is kept.
    val jsonKeys = jsonLines.mapTo(hashSetOf(), ::dedupKey)
    val deduplicatedPlaintext = plaintextLines.filterNot { jsonKeys.contains(dedupKey(it)) }
    return jsonLines + deduplicatedPlaintext
  }

  /**
   * Message text and code are not compared; only file path, line, column and event type decide
   * equality.
   */
  private fun dedupKey(line: OutputLine): OutputLineDedupKey =
    OutputLineDedupKey(
      filePath = line.filePath,
      line = line.line,
      column = line.column,
      eventType = line.eventType,
    )

  private fun parseJsonDiagnostics(
    outputDir: Path,
    packageDir: String,
    eelDescriptor: EelDescriptor,
  ): List<OutputLine> {
    // A missing or non-directory output path yields no JSON diagnostics rather than an error.
    if (!Files.isDirectory(outputDir)) return emptyList()

    // Normalized so that the startsWith check in toRelativeOrMapped compares against a path
    // without "." or ".." segments.
    val packageDirPath = Path.of(packageDir).normalize()
    val outputFiles = try {
      // Files.walk descends into subdirectories, and use closes the stream the walk opens.
      Files.walk(outputDir).use { stream ->
        stream.filter { Files.isRegularFile(it) }.filter { it.extension == OUTPUT_FILE_EXTENSION }.toList()
      }
    }
    catch (e: IOException) {
      LOG.warn("Failed to walk escape analysis output directory: $outputDir", e)
      return emptyList()
    }

    return buildList {
      outputFiles.forEach { outputFile ->
        try {
          addAll(parseFile(outputFile, packageDirPath, eelDescriptor))
        }
        // One malformed output file shouldn't stop parsing other compiler output.
        catch (throwable: Exception) {
          LOG.warn("Failed to parse escape analysis output file: $outputFile", throwable)
        }
      }
    }
  }

  fun uriToPath(uri: String): String {
    if (!uri.startsWith("file://")) return uri

    val rawPath = uri.removePrefix("file://")
    // Windows file URIs look like file:///C:/go/src/app/main.go, which becomes /C:/...
    // after stripping file://; drop that leading slash to get a valid C:/... path.
    val stripped = if (rawPath.length >= 3 && rawPath[0] == '/' && rawPath[2] == ':') rawPath.substring(1) else rawPath
    // Percent escapes such as %20 are decoded only after the prefix and drive slash are handled. A
    // plus sign is a plus in a file URI, not a space.
    return URLDecoder.decode(stripped.replace("+", "%2B"), StandardCharsets.UTF_8)
  }

  private fun parsePlaintextDiagnostics(lines: List<String>): List<OutputLine> {
    if (lines.isEmpty()) return emptyList()

    // Keys already emitted from stderr, so a repeated diagnostic keeps only its first occurrence.
    val seen = hashSetOf<OutputLineDedupKey>()
    val result = mutableListOf<OutputLine>()
    // One stderr entry may hold several lines, so each entry is split before matching, and lines
    // that don't match the pattern are ignored.
    lines.asSequence()
      .flatMap { it.lineSequence() }
      .forEach { line ->
        val match = PLAINTEXT_LINE_PATTERN.matchEntire(line.trim()) ?: return@forEach
        val (rawPath, lineStr, colStr, message) = match.destructured
        val lineNum = lineStr.toInt()
        val colNum = colStr.toInt()
        // For example "./pkg/a.go" becomes "pkg/a.go" and "pkg\a.go" becomes "pkg/a.go", matching
        // the slash form the JSON paths use.
        val relPath = rawPath.removePrefix("./").replace('\\', '/')
        val type = GoEscapeAnalysisEventFactory.classifyByMessage(message)

        if (seen.add(OutputLineDedupKey(relPath, lineNum, colNum, type))) {
          result += OutputLine(
            text = "$relPath:$lineNum:$colNum: $message",
            filePath = relPath,
            line = lineNum,
            column = colNum,
            code = null,
            message = message,
            eventType = type,
            isAbsolutePath = false,
          )
        }
      }
    return result
  }

  // Streams the JSON diagnostics from the file one value at a time.
  private fun parseFile(
    file: Path,
    packageDirPath: Path,
    eelDescriptor: EelDescriptor,
  ): List<OutputLine> {
    val result = mutableListOf<OutputLine>()
    val gson = Gson()

    Files.newBufferedReader(file).use { reader ->
      JsonReader(reader).use { jsonReader ->
        jsonReader.strictness = Strictness.LENIENT

        // An empty output file has nothing to parse.
        if (jsonReader.peek() == JsonToken.END_DOCUMENT) return emptyList()

        // The first element is either a file URI or a metadata object with the file path.
        val absoluteFilePath = parseAbsolutePath(jsonReader, gson) ?: return emptyList()
        // isAbsolute is true only when the source file lies outside the package directory and
        // keeps its full mapped path.
        val (filePath, isAbsolute) = toRelativeOrMapped(absoluteFilePath, packageDirPath, eelDescriptor)

        // Lenient strictness lets the reader consume several top-level JSON values in a row until
        // the end of the document. Each value is read whole before it is converted, so a value of
        // the wrong shape is skipped instead of being read again; text that isn't JSON ends the file.
        while (jsonReader.peek() != JsonToken.END_DOCUMENT) {
          val value = JsonParser.parseReader(jsonReader)
          try {
            val diagnostic = gson.fromJson(value, JsonDiagnostic::class.java)
            convertDiagnostic(diagnostic, filePath, isAbsolute, packageDirPath, eelDescriptor)?.let { result += it }
          }
          // One malformed diagnostic shouldn't stop parsing neighboring compiler messages.
          catch (e: Exception) {
            LOG.debug("Skipping malformed diagnostic in $file", e)
          }
        }
      }
    }

    return result
  }

  /**
   * Returns null when the first value is neither a string nor an object, and parseFile then
   * returns no diagnostics. A string is treated as a URI, but the metadata file field is used as
   * given.
   */
  private fun parseAbsolutePath(jsonReader: JsonReader, gson: Gson): String? {
    return when (jsonReader.peek()) {
      JsonToken.STRING -> uriToPath(jsonReader.nextString())
      JsonToken.BEGIN_OBJECT -> gson.fromJson<JsonFileMetadata>(jsonReader, JsonFileMetadata::class.java).file
      else -> null
    }
  }

  private fun toRelativeOrMapped(
    absolutePath: String,
    packageDirPath: Path,
    eelDescriptor: EelDescriptor,
  ): Pair<String, Boolean> {
    // When toEnvironmentPath gives null, only the bare file name is kept and marked relative. For
    // example "/tmp/x/main.go" gives "main.go", and a string with no file name is kept whole.
    val path = absolutePath.toEnvironmentPath(eelDescriptor) ?: return PathUtil.getFileName(absolutePath).ifEmpty { absolutePath } to false
    // With package directory /src/app, the path /src/app/sub/a.go gives ("sub/a.go", false), while
    // /other/b.go gives ("/other/b.go", true).
    return if (path.startsWith(packageDirPath)) {
      packageDirPath.relativize(path).toString().replace('\\', '/') to false
    }
    else {
      path.toString() to true
    }
  }

  private fun convertDiagnostic(
    diagnostic: JsonDiagnostic,
    filePath: String,
    isAbsolutePath: Boolean,
    packageDirPath: Path,
    eelDescriptor: EelDescriptor,
  ): OutputLine? {
    // Diagnostics with a blank message produce no OutputLine.
    if (diagnostic.message.isBlank()) return null

    val line = diagnostic.range.start.line.toInt()
    val col = diagnostic.range.start.character.toInt()
    val endLine = diagnostic.range.end.line.toInt()
    val endChar = diagnostic.range.end.character.toInt()
    val flowChain = parseFlowChain(
      diagnostic = diagnostic,
      packageDirPath = packageDirPath,
      eelDescriptor = eelDescriptor,
    )
    val synthesizedText = "$filePath:$line:$col: ${diagnostic.message}"
    val hasRange = endLine > 0 && (endLine != line || endChar != col)
    // An empty code becomes null, so classification relies on the message alone.
    val code = diagnostic.code.takeIf { it.isNotEmpty() }

    return OutputLine(
      text = synthesizedText,
      filePath = filePath,
      line = line,
      column = col,
      flowChain = flowChain,
      code = code,
      message = diagnostic.message,
      eventType = GoEscapeAnalysisEventFactory.classify(code, diagnostic.message).type,
      isAbsolutePath = isAbsolutePath,
      endLine = if (hasRange) endLine else null,
      endColumn = if (hasRange) endChar else null,
    )
  }

  private fun parseFlowChain(
    diagnostic: JsonDiagnostic,
    packageDirPath: Path,
    eelDescriptor: EelDescriptor,
  ): List<GoEscapeAnalysisState.FlowStep> {
    val relatedInformation = diagnostic.relatedInformation ?: return emptyList()
    return relatedInformation.map { info ->
      val loc = info.location
      // An empty URI gives a null path, which leaves infoPath empty and isAbsolutePath false.
      val path = uriToPath(loc.uri).takeIf { it.isNotEmpty() }
        ?.let { toRelativeOrMapped(it, packageDirPath, eelDescriptor) }
      val infoPath = path?.first.orEmpty()
      val infoLine = loc.range.start.line.toInt()
      val infoCol = loc.range.start.character.toInt()

      // The "from" prefix needs a real path and a positive line. For example "sub/a.go" at 12:3
      // gives "from a.go:12:3: " followed by the message. Otherwise only the message is shown.
      val infoDisplayText = if (infoPath.isNotEmpty() && infoLine > 0 && !isCompilerPseudoPath(infoPath)) {
        val infoFileName = PathUtil.getFileName(infoPath)
        "from $infoFileName:$infoLine:$infoCol: ${info.message}"
      }
      else {
        info.message
      }

      GoEscapeAnalysisState.FlowStep(
        displayText = infoDisplayText,
        filePath = infoPath.takeIf { it.isNotEmpty() && !isCompilerPseudoPath(it) },
        line = infoLine,
        column = infoCol,
        isAbsolutePath = path?.second == true,
      )
    }
  }

  /**
   * The fields are nullable to match OutputLine's file path, line and column.
   */
  private data class OutputLineDedupKey(
    val filePath: String?,
    val line: Int?,
    val column: Int?,
    val eventType: GoEscapeAnalysisEventType,
  )
}

internal val LOG = Logger.getInstance(GoEscapeAnalysisOutputParser::class.java)
/**
 * Only regular files with this extension are collected by the directory walk.
 */
internal const val OUTPUT_FILE_EXTENSION = "json"

// Plaintext diagnostics usually follow "path/to/file.go:line:column: message".
internal val PLAINTEXT_LINE_PATTERN = Regex("""^(\S+\.go):(\d+):(\d+):\s+(.+?)\s*$""")
