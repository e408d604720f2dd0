// Stand-in for the Go language layer's PSI: a scanner over the file text; not the real implementation.
package com.selradex.psi

import com.intellij.openapi.editor.Document
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

open class GoExpression : PsiElement()
class GoCallExpr : GoExpression()
class GoCompositeLit : GoExpression()
class GoUnaryExpr : GoExpression()
class GoFunctionLit : GoExpression()
class GoTypeSpec(val name: String) : PsiElement()
open class GoFunctionOrMethodDeclaration(val name: String?) : PsiElement()

class GoMethodDeclaration(name: String?, private val receiverType: String?) : GoFunctionOrMethodDeclaration(name) {
  /** The receiver's type when this file declares it (the stand-in looks no further). */
  fun resolveTypeSpec(): GoTypeSpec? = (containingFile as? GoFile)?.typeSpecs?.firstOrNull { it.name == receiverType }
}

class GoFile(file: VirtualFile, private val document: Document) : PsiFile(file) {
  private var last: GoScan? = null
  /**
   * The scan reads the document directly and is rebuilt whenever its modification stamp changes,
   * so elements follow uncommitted edits and each rescan replaces every element object; on the
   * platform, a file's PSI follows its document only after the document is committed.
   */
  private val scan: GoScan
    get() = last?.takeIf { it.stamp == document.modificationStamp } ?: GoScan(this, document.text, document.modificationStamp).also { last = it }

  override val text: String get() = document.text
  val packageName: String? get() = scan.packageName
  internal val typeSpecs: List<GoTypeSpec> get() = scan.typeSpecs
  override fun findElementAt(offset: Int): PsiElement? = scan.findElementAt(offset)
}

private val KEYWORDS = ("break case chan const continue default defer else fallthrough for func go goto if import interface map package " +
                        "range return select struct switch type var").split(' ').toSet()
private val HEADERS = setOf("if", "for", "switch", "select")
private val OPENERS = setOf("(", "[", "{")
private val CLOSERS = setOf(")", "]", "}")

/**
 * Tokens (comments and blanks skipped) and bracket pairs, then: package clause, type names, function and method
 * declarations, function literals, calls, composite literals, and unary `&`/`*` applied to calls and literals.
 */
private class GoScan(private val file: GoFile, private val text: String, val stamp: Long) {
  private val starts = ArrayList<Int>()
  private val toks = ArrayList<String>()
  private val lines: IntArray
  private val match: IntArray
  private val inSignature: BooleanArray
  private val elements = ArrayList<PsiElement>()
  var packageName: String? = null
  val typeSpecs = ArrayList<GoTypeSpec>()

  init {
    tokenize()
    var nl = 0
    var pos = 0
    lines = IntArray(toks.size) { k -> while (pos < starts[k]) if (text[pos++] == '\n') nl++; nl }
    match = IntArray(toks.size) { -1 }
    val open = ArrayDeque<Int>()
    toks.forEachIndexed { i, t ->
      if (t in OPENERS) open.addLast(i) else if (t in CLOSERS) open.removeLastOrNull()?.let { match[it] = i; match[i] = it }
    }
    inSignature = BooleanArray(toks.size)
    for (i in toks.indices) {
      when (toks[i]) {
        "package" -> if (packageName == null) packageName = toks.getOrNull(i + 1)
        "type" -> if (isIdent(i + 1)) typeSpecs += GoTypeSpec(toks[i + 1]).also { it.parent = file }
        "func" -> function(i)
        "(" -> if (!inSignature[i] && match[i] > 0 && i > 0 && isCallee(i - 1)) expression(GoCallExpr(), calleeStart(i - 1), match[i])
        "{" -> if (!inSignature[i] && match[i] > 0 && isIdent(i - 1) && !inHeader(i - 1)) expression(GoCompositeLit(), typeStart(i - 1), match[i])
      }
    }
    elements.sortWith(compareBy<PsiElement> { it.textRange.startOffset }.thenByDescending { it.textRange.endOffset })
    val stack = ArrayDeque<PsiElement>()
    for (e in elements) {
      while (stack.isNotEmpty() && !stack.last().textRange.contains(e.textRange)) stack.removeLast()
      e.parent = stack.lastOrNull() ?: file
      stack.addLast(e)
    }
  }

  fun findElementAt(offset: Int): PsiElement? {
    if (offset !in text.indices) return null
    val i = starts.binarySearch(offset).let { if (it >= 0) it else -it - 2 }
    val range = if (i >= 0 && offset < end(i)) TextRange(starts[i], end(i))
    else TextRange(if (i >= 0) end(i) else 0, starts.getOrElse(i + 1) { text.length })
    // Each call makes a new leaf, so two calls for the same offset give different objects, while
    // the platform's findElementAt returns the leaf that already sits in the file's tree.
    return PsiElement().also { leaf ->
      leaf.textRange = range
      leaf.parent = elements.lastOrNull { it.textRange.contains(range) } ?: file
    }
  }

  private fun tokenize() {
    var i = 0
    while (i < text.length) {
      val c = text[i]
      val start = i
      when {
        c.isWhitespace() -> { i++; continue }
        text.startsWith("//", i) -> { i = text.indexOf('\n', i).let { if (it < 0) text.length else it }; continue }
        text.startsWith("/*", i) -> { i = text.indexOf("*/", i + 2).let { if (it < 0) text.length else it + 2 }; continue }
        c == '"' || c == '\'' -> { i++; while (i < text.length && text[i] != c && text[i] != '\n') i += if (text[i] == '\\') 2 else 1; i++ }
        c == '`' -> i = text.indexOf('`', i + 1).let { if (it < 0) text.length else it + 1 }
        c.isLetterOrDigit() || c == '_' -> while (i < text.length && (text[i].isLetterOrDigit() || text[i] == '_')) i++
        c in "()[]{},;" -> i++
        else -> do i++ while (i < text.length && text[i] in "+-*/%&|^<>=!:.~")
      }
      i = minOf(i, text.length)
      starts += start
      toks += text.substring(start, i)
    }
  }

  private fun end(i: Int) = starts[i] + toks[i].length
  private fun isCallee(i: Int) = isIdent(i) || toks[i] == ")" || toks[i] == "]"
  private fun isIdent(i: Int) = i in toks.indices && toks[i].first().let { it.isLetter() || it == '_' } && toks[i] !in KEYWORDS
  private fun endsOperand(k: Int) = toks[k].last().let { it.isLetterOrDigit() || it in "_\"'`)]}" } && toks[k] !in KEYWORDS

  private fun add(element: PsiElement, from: Int, to: Int) {
    element.textRange = TextRange(starts[from], end(to))
    elements += element
  }

  private fun expression(element: GoExpression, from: Int, to: Int) {
    add(element, from, to)
    if (from > 0 && (toks[from - 1] == "&" || toks[from - 1] == "*") && (from < 2 || !endsOperand(from - 2))) add(GoUnaryExpr(), from - 1, to)
  }

  /** Declarations start a line (`func Name`, `func (recv) Name`); other `func`s with a body are literals. */
  private fun function(i: Int) {
    if (inSignature[i]) return
    val firstOnLine = i == 0 || lines[i - 1] < lines[i]
    var j = i + 1
    var receiver: String? = null
    if (firstOnLine && toks.getOrNull(j) == "(" && match[j] > 0 && isIdent(match[j] + 1)) {
      receiver = toks.subList(j + 1, match[j]).takeWhile { it != "[" }.lastOrNull { it.first().isLetter() || it.first() == '_' }
      j = match[j] + 1
    }
    val name = if (firstOnLine && isIdent(j)) toks[j++] else null
    if (toks.getOrNull(j) == "[" && match[j] > 0) j = match[j] + 1
    if (toks.getOrNull(j) != "(" || match[j] < 0) return
    j = match[j] + 1
    var body = -1
    while (j < toks.size && lines[j] == lines[j - 1]) {
      val t = toks[j]
      if (t == "{") { body = j; break }
      if (t in CLOSERS || t == "," || t == ";" || t == "=") break
      j = when {
        (t == "(" || t == "[") && match[j] > 0 -> match[j] + 1
        (t == "struct" || t == "interface") && toks.getOrNull(j + 1) == "{" && match[j + 1] > 0 -> match[j + 1] + 1
        else -> j + 1
      }
    }
    val signatureEnd = if (body >= 0) body else j - 1
    for (k in i..signatureEnd) inSignature[k] = true
    if (body < 0 && name == null) return
    val element = when {
      name == null -> GoFunctionLit()
      receiver != null -> GoMethodDeclaration(name, receiver)
      else -> GoFunctionOrMethodDeclaration(name)
    }
    val last = if (body >= 0 && match[body] > 0) match[body] else signatureEnd
    if (element is GoFunctionLit) expression(element, i, last) else add(element, i, last)
  }

  private fun calleeStart(p: Int): Int {
    var s = p
    while (true) {
      if ((toks[s] == ")" || toks[s] == "]") && match[s] >= 0) {
        s = match[s]
        if (s > 0 && isCallee(s - 1)) s-- else return s
      }
      else if (s >= 2 && toks[s - 1] == "." && isCallee(s - 2)) s -= 2
      else return s
    }
  }

  private fun typeStart(p: Int): Int {
    var s = p
    while (s > 0) {
      val q = toks[s - 1]
      s = when {
        q == "." || toks[s] == "." || q == "map" || (q == "*" && s > 1 && toks[s - 2] == "]") -> s - 1
        q == "]" && match[s - 1] >= 0 -> match[s - 1]
        else -> return s
      }
    }
    return s
  }

  /** Whether the `{` after [p] opens the block of an `if`/`for`/`switch`/`select` rather than a composite literal. */
  private fun inHeader(p: Int): Boolean {
    var s = p
    while (s >= 0) {
      val t = toks[s]
      if (t in HEADERS) return true
      if (t == ";" || t in OPENERS) return false
      if (t in CLOSERS && match[s] >= 0) s = match[s]
      if (s > 0 && lines[s - 1] < lines[s] && endsOperand(s - 1)) return false
      s--
    }
    return false
  }
}
