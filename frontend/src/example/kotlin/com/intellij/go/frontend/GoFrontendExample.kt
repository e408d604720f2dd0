/*
 * Drives the frontend's registered hooks by hand and prints what each one reports. It writes one
 * Go file and one text file into a temporary directory, opens that directory as a project, and
 * builds an editor data context for each file, plus an empty context. The single registered action
 * customization is asked for its availability and its call strategy for the line-comment action,
 * under both values of the speculative-actions registry key. The code style providers are then
 * listed with settings traversal off and on, and the lone provider is asked to build its page.
 * Project, application and directory are torn down in that order.
 */
package com.intellij.go.frontend

import com.intellij.ide.ui.search.TraverseUIMode
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.SimpleDataContext
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.codeStyle.CodeStyleSettings
import com.intellij.psi.codeStyle.LanguageCodeStyleSettingsProvider
import com.jetbrains.rdclient.actions.base.BackendDelegatingActionCustomization
import java.nio.file.Files
import kotlin.io.path.writeText

/** Plays the IDE frontend: asks 002's registered hooks what they do for Go and non-Go editors. */
fun main() {
  val dir = Files.createTempDirectory("go-frontend-example")
  dir.resolve("main.go").writeText("package main\n\nfunc main() {}\n")
  dir.resolve("notes.txt").writeText("not Go\n")
  val project = ProjectManager.getInstance().loadAndOpenProject(dir.toString())

  // Opens the named file and wraps only its text editor in a data context; the `!!` fails at once
  // if the file system cannot find the file that was just written.
  fun editorContext(name: String): DataContext {
    val file = LocalFileSystem.getInstance().findFileByNioFile(dir.resolve(name))!!
    val editor = (FileEditorManager.getInstance(project).openFile(file).single() as TextEditor).editor
    return SimpleDataContext.getSimpleContext(CommonDataKeys.EDITOR, editor)
  }

  val customization = BackendDelegatingActionCustomization.EP_NAME.extensionList.single()
  println("Registered action customization: ${customization.javaClass.simpleName}")
  val contexts = listOf("main.go" to editorContext("main.go"), "notes.txt" to editorContext("notes.txt"), "no editor" to DataContext.EMPTY_CONTEXT)
  // The key is set before the inner loop runs, so each of the three contexts is printed once per
  // key value, six lines in all.
  for (enabled in listOf(false, true)) {
    Registry.get("go.frontend.speculative.actions.enabled").setValue(enabled)
    for ((name, context) in contexts) {
      println("key ${if (enabled) "on " else "off"}, $name: available=${customization.isAvailable(context)}, " +
              "strategy=${customization.getActionCallStrategy(context, "CommentByLineComment")}")
    }
  }

  for (traversing in listOf(false, true)) {
    TraverseUIMode.getInstance().isActive = traversing
    println("traverse mode ${if (traversing) "on" else "off"}: providers=${LanguageCodeStyleSettingsProvider.getAllProviders().map { it.javaClass.simpleName }}")
  }
  // Traversal is switched off again before single() below, because the tests expect an empty
  // provider list while traversal is active, and single() would throw on that.
  TraverseUIMode.getInstance().isActive = false

  val provider = LanguageCodeStyleSettingsProvider.getAllProviders().single()
  // runCatching keeps an exception from the configurable out of the control flow, so teardown
  // still runs and the exception's class and message are printed instead.
  val outcome = runCatching { provider.createConfigurable(CodeStyleSettings(), CodeStyleSettings()) }
  println("createConfigurable: ${outcome.exceptionOrNull()?.let { "threw ${it.javaClass.simpleName}: ${it.message}" } ?: "returned ${outcome.getOrNull()}"}")

  ProjectManager.getInstance().closeAndDispose(project)
  ApplicationManager.disposeApplication()
  dir.toFile().deleteRecursively()
}
