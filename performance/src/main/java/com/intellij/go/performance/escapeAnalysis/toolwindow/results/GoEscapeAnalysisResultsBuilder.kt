package com.intellij.go.performance.escapeAnalysis.toolwindow.results

import com.selradex.psi.GoExpression
import com.selradex.psi.GoFile
import com.selradex.psi.GoFunctionLit
import com.selradex.psi.GoFunctionOrMethodDeclaration
import com.selradex.psi.GoMethodDeclaration
import com.intellij.go.performance.escapeAnalysis.DetailNodeData
import com.intellij.go.performance.escapeAnalysis.OutputLine
import com.intellij.go.performance.escapeAnalysis.ParsedItem
import com.intellij.go.performance.escapeAnalysis.events.GoEscapeAnalysisEventType
import com.intellij.go.performance.escapeAnalysis.findOutputFile
import com.intellij.go.performance.escapeAnalysis.goCompilerPositionToOffset
import com.intellij.go.performance.escapeAnalysis.isCompilerPseudoPath
import com.intellij.openapi.application.smartReadAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.editor.Document
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.NioFiles
import com.intellij.openapi.util.text.StringUtil
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiManager
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.util.PathUtil
import java.nio.file.Path

/**
 * The patterns are unanchored, so a match anywhere inside a name counts.
 */
internal val SYNTHETIC_NAME_PATTERNS = listOf(
    // Compiler-generated temporaries: .autotmp_N
    Regex("""\.autotmp_\d+"""),
    // Compiler-generated names such as ~r0 or ~R1
    Regex("""~[rR]\d+"""),
)

/**
 * Turns parsed escape-analysis [OutputLine]s into UI-ready [ParsedItem]s:
 *
 * 1. **categorization / subject extraction** ([categorize]);
 * 2. **PSI resolution** ([psiFileFor], [documentFor], [resolveFunctionName],
 *    [resolveSyntheticExpression]), cached and deduplicated per source line and per [SubjectKey];
 * 3. **message upgrade**: the compiler's subject in the message is replaced by the resolved name;
 * 4. **display-path computation** ([resolveDirectoryPath]).
 */
@Service(Service.Level.PROJECT)
class GoEscapeAnalysisResultsBuilder(private val project: Project) {

  /**
   * Builds [ParsedItem]s for every [OutputLine] in [lines] that has a file path, line and column.
   *
   * Inside a single smart read action:
   *  - Pass 1: resolves the enclosing function / type and the package name per source line.
   *  - Pass 2: resolves the subject of each categorized diagnostic, deduplicated by [SubjectKey].
   */
  suspend fun build(lines: List<OutputLine>, pkgDir: String): List<ParsedItem> {
    val enclosingByLine = HashMap<SourceLine, EnclosingDeclaration>()
    val packageNameCache = HashMap<String, String>()
    val resolvedSubjectByKey = HashMap<SubjectKey, ResolvedSubject>()

    // Categorization (extract subject + classify) is a pure function of the event type
    // and the message — it never needs PSI — so do it once per line
    // up-front, outside the read action
    val categorizedByLine: Map<OutputLine, Categorized> = lines
      .filter { it.filePath != null && it.line != null && it.column != null }
      .mapNotNull { line -> categorize(line)?.let { line to it } }
      .toMap()

    // The caches are created inside the block, so PSI files and documents held there are only used
    // within the read action.
    smartReadAction(project) {
      val psiFileCache = HashMap<String, GoFile?>()
      val documentCache = HashMap<String, Document?>()

      for (line in lines.filter { it.filePath != null && it.line != null }) {
        // Lets the read action be cancelled between lines on large outputs.
        ProgressManager.checkCanceled()
        val filePath = line.filePath!!
        val lineNo = line.line!!
        val sourceLine = SourceLine(filePath, lineNo)
        // Only the first output line at a given (file, line) computes the enclosing declaration.
        // Later lines there reuse it, whatever their column.
        if (sourceLine in enclosingByLine) {
          continue
        }
        val psiFile = psiFileFor(psiFileCache, pkgDir, filePath, line.isAbsolutePath) ?: continue
        // The package name is stored before the document check, so it is still available when the
        // file has no document. A missing package clause gives an empty string.
        packageNameCache.getOrPut(filePath) { psiFile.packageName ?: "" }
        val document = documentFor(documentCache, filePath, psiFile) ?: continue
        // getLineStartOffset throws for lines outside the document, so stale or out-of-range
        // compiler lines are skipped.
        if (lineNo !in 1..document.lineCount) {
          continue
        }
        // Compiler lines are 1-based and Document lines are 0-based, so line 1 maps to index 0.
        // The element at a line start may be whitespace, but the parent search still finds the
        // enclosing function.
        val element = psiFile.findElementAt(document.getLineStartOffset(lineNo - 1))
        val func = PsiTreeUtil.getParentOfType(element, GoFunctionOrMethodDeclaration::class.java)
        val functionName = func?.name ?: "<top-level>"
        val typeName = (func as? GoMethodDeclaration)?.resolveTypeSpec()?.name
        enclosingByLine[sourceLine] = EnclosingDeclaration(functionName, typeName)
      }

      for (line in lines.filter { it.filePath != null && it.line != null && it.column != null }) {
        ProgressManager.checkCanceled()
        val filePath = line.filePath ?: continue
        val lineNo = line.line ?: continue
        val col = line.column ?: continue
        // Lines that categorize rejected have no entry and get no subject resolution.
        val categorized = categorizedByLine[line] ?: continue
        val key = SubjectKey(filePath, lineNo, col, categorized.type, categorized.subject)
        if (key in resolvedSubjectByKey) {
          continue
        }

        val psiFile = psiFileFor(psiFileCache, pkgDir, filePath, line.isAbsolutePath) ?: continue
        val document = documentFor(documentCache, filePath, psiFile) ?: continue

        if (categorized.type == GoEscapeAnalysisEventType.CanInline) {
          // Inlining diagnostics are named after the function declaration at the position;
          // they get no navigation offset.
          resolvedSubjectByKey[key] = ResolvedSubject(
            resolveFunctionName(psiFile, document, lineNo, col),
            navOffset = null,
          )
        }
        else {
          // When nothing resolves, the name stays null. The message is then left unchanged and the
          // raw subject is shown.
          val resolved = resolveSyntheticExpression(categorized.subject, psiFile, document, lineNo, col)
          resolvedSubjectByKey[key] = ResolvedSubject(resolved?.text, resolved?.startOffset)
        }
      }
    }

    // The output has one item per categorized line in input order. Lines that share a SubjectKey
    // share the same resolution.
    return lines
      .filter { it.filePath != null && it.line != null && it.column != null }
      .mapNotNull { line ->
        val categorized = categorizedByLine[line] ?: return@mapNotNull null
        val filePath = line.filePath ?: return@mapNotNull null
        val lineNo = line.line ?: return@mapNotNull null
        val column = line.column ?: return@mapNotNull null
        val resolved = resolvedSubjectByKey[SubjectKey(filePath, lineNo, column, categorized.type, categorized.subject)]

        val name = resolved?.name ?: categorized.subject

        // Replace the compiler's subject in the message with the resolved name,
        // except for inlining diagnostics, whose message is kept as printed.
        val message = if (resolved?.name != null && categorized.type != GoEscapeAnalysisEventType.CanInline) {
          // Kotlin's String.replaceFirst(String, String) matches the subject literally, not as a
          // regex, and only its first occurrence is swapped for the resolved name.
          categorized.rawMessage.replaceFirst(categorized.subject, resolved.name)
        }
        else {
          categorized.rawMessage
        }

        // No entry means pass 1 could not read the file or line, so funcName falls back to
        // "<top-level>" and typeName to null.
        val enclosing = enclosingByLine[SourceLine(filePath, lineNo)]
        val fileName = PathUtil.getFileName(filePath)

        ParsedItem(
          file = fileName,
          filePath = filePath,
          directory = resolveDirectoryPath(fileName, line, pkgDir),
          packageName = packageNameCache[filePath].orEmpty(),
          typeName = enclosing?.typeName,
          funcName = enclosing?.functionName ?: "<top-level>",
          category = categorized.category,
          detail = DetailNodeData(
            name = name,
            line = lineNo,
            column = column,
            filePath = filePath,
            originalText = line.text,
            category = categorized.category,
            message = message,
            flowChain = line.flowChain,
            code = line.code,
            isAbsolutePath = line.isAbsolutePath,
            navOffset = resolved?.navOffset,
          ),
        )
      }
  }

  /**
   * Pre-extracted classification for one [OutputLine]: event type, category name,
   * extracted subject and the raw compiler message.
   */
  private data class Categorized(
    val type: GoEscapeAnalysisEventType,
    val category: String,
    val subject: String,
    val rawMessage: String,
  )

  /** Per-line enclosing function/type info, cached during pass 1. */
  private data class EnclosingDeclaration(
    val functionName: String,
    val typeName: String?,
  )

  /**
   * Deduplication key for pass 2:
   * diagnostics at the same position with the same event type and the same subject
   * resolve to the same result.
   */
  private data class SubjectKey(
    val filePath: String,
    val line: Int,
    val column: Int,
    val type: GoEscapeAnalysisEventType,
    val subject: String,
  )

  /**
   * (file, line) identifier for lookups that don't depend on the column,
   * such as the enclosing function/type.
   */
  private data class SourceLine(
    val filePath: String,
    val line: Int,
  )

  /**
   * The resolved name and navigation target for one [SubjectKey]: used as the displayed
   * [DetailNodeData.name] and as [DetailNodeData.navOffset].
   */
  private data class ResolvedSubject(
    val name: String?,                  // null = unresolved; the raw subject is shown instead
    val navOffset: Int?,                // null = no navigation target
  )

  /**
   * Expression text and start offset returned by [resolveSyntheticExpression].
   */
  data class ResolvedExpression(val text: String, val startOffset: Int)

  /**
   * Resolves a compiler-synthetic [subject] to the whitespace-collapsed text of the innermost
   * [GoExpression] at the compiler position ([line], [column]) in [psiFile].
   *
   * Returns `null` if [subject] matches none of the synthetic name patterns or nothing resolves.
   */
  fun resolveSyntheticExpression(
    subject: String,
    psiFile: GoFile,
    document: Document,
    line: Int,
    column: Int,
  ): ResolvedExpression? {
    /**
     * This cheap name check runs first, so ordinary subjects never touch PSI.
     */
    if (SYNTHETIC_NAME_PATTERNS.none { it.containsMatchIn(subject) }) return null

    val offset = goCompilerPositionToOffset(document, line, column) ?: return null
    /**
     * Positions at or past the end of text have no element to resolve.
     */
    if (offset >= document.textLength) return null
    val element = psiFile.findElementAt(offset) ?: return null
    // `strict = false` so the element itself counts if it is a `GoExpression`.
    val expression = PsiTreeUtil.getParentOfType(element, GoExpression::class.java, false) ?: return null
    /**
     * A multi-line expression such as "make([]int,\n\t\tn)" becomes "make([]int, n)", keeping it
     * to one line in the tree.
     */
    val shortText = StringUtil.collapseWhiteSpace(expression.text).toString()
    if (shortText.isEmpty()) return null
    return ResolvedExpression(shortText, expression.textRange.startOffset)
  }

  /**
   * Returns the name of the [GoFunctionOrMethodDeclaration] enclosing the compiler position
   * ([line], [column]) in [psiFile], or `null` if the innermost enclosing function is a
   * function literal or there is none.
   */
  fun resolveFunctionName(psiFile: GoFile, document: Document, line: Int, column: Int): String? {
    val offset = goCompilerPositionToOffset(document, line, column) ?: return null
    // Positions at or past the end of text have no element to resolve.
    if (offset >= document.textLength) return null
    val element = psiFile.findElementAt(offset) ?: return null
    // GoFunctionLit is a stop class, so a position inside a closure yields null instead of the
    // surrounding named function's name. Pass 1 has no stop class and reports the outer function.
    val func = PsiTreeUtil.getParentOfType(element, GoFunctionOrMethodDeclaration::class.java, GoFunctionLit::class.java)
             ?: return null
    return func.name
  }

  private fun categorize(line: OutputLine): Categorized? {
    val type = line.eventType
    // Unrecognized events are kept only when they carry source code. Otherwise they produce no
    // item.
    if (type == GoEscapeAnalysisEventType.Other && line.code == null) return null
    return Categorized(type, type.categoryName, type.extractSubject(line.message), line.message)
  }

  /**
   * Computes the directory shown for a diagnostic: the package-relative directory for files
   * under [pkgDir], the file system directory otherwise.
   */
  private fun resolveDirectoryPath(fileName: String, line: OutputLine, pkgDir: String): String {
    // Compiler pseudo-files get their own bucket named after the file.
    if (isCompilerPseudoPath(fileName)) return fileName

    // An empty pkgDir means there is no package root, so every path takes the relative-path branch
    // below.
    val pkgDirPath = if (pkgDir.isNotEmpty()) Path.of(pkgDir).normalize() else null
    // Without a package directory, files are bucketed under `.`.
    val pkgDirName = pkgDirPath?.fileName?.toString() ?: "."

    if (line.isAbsolutePath && pkgDirPath != null) {
      val filePath = line.filePath!!
      // If toPath returns null or there is no parent directory, the file name alone is used as the
      // bucket.
      val fileDir = NioFiles.toPath(filePath)?.toAbsolutePath()?.normalize()?.parent
        ?: return fileName
      // Path.startsWith compares whole name elements, so "/work/apps" is not under "/work/app".
      // Both sides are normalized so that "." and ".." segments don't break the match.
      if (fileDir.startsWith(pkgDirPath)) {
        val rel = pkgDirPath.relativize(fileDir).toString()
        // With pkgDir "/work/app", a file in "/work/app/internal" gives "app/internal" and a file
        // in "/work/app" gives "app".
        return if (rel.isEmpty()) pkgDirName else "$pkgDirName/$rel"
      }
      // Absolute path outside pkgDir: display the file system directory directly.
      return fileDir.toString()
    }

    // Relative path: its directory segment, or `pkgDirName` for files at the package root.
    return line.filePath!!.substringBeforeLast('/', "").ifEmpty { pkgDirName }
  }

  // region private helpers

  /**
   * Resolves the [GoFile] for [filePath] via [findOutputFile] and caches the result,
   * including `null` when no Go file is found.
   */
  private fun psiFileFor(
    psiFileCache: HashMap<String, GoFile?>,
    pkgDir: String,
    filePath: String,
    isAbsolutePath: Boolean,
  ): GoFile? = psiFileCache.getOrPut(filePath) {
    // A null result is cached too, so a file that can't be found is looked up only once per read
    // action.
    findOutputFile(project, filePath, isAbsolutePath, pkgDir)?.let {
      PsiManager.getInstance(project).findFile(it) as? GoFile
    }
  }

  /**
   * Returns the cached Document for [filePath], lazily resolving it through
   * `PsiDocumentManager`. Returns `null` if the file has no document.
   */
  private fun documentFor(
    documentCache: HashMap<String, Document?>,
    filePath: String,
    psiFile: GoFile,
  ): Document? = documentCache.getOrPut(filePath) {
    // Null documents are cached as well, so the lookup isn't repeated.
    PsiDocumentManager.getInstance(project).getDocument(psiFile)
  }

  // endregion private helpers
}
