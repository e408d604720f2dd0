/*
 * Tests the frontend hooks through the entry points the IDE uses: the action-customization
 * extension point, the registry and the list of code style providers. Each test opens a project on
 * a JUnit temporary directory, and the application is disposed after every test.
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
import com.jetbrains.rdclient.actions.ActionCallStrategy
import com.jetbrains.rdclient.actions.base.BackendDelegatingActionCustomization
import java.nio.file.Path
import kotlin.io.path.writeText
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class GoFrontendHooksTest {
  @TempDir
  lateinit var dir: Path

  @AfterEach
  fun tearDown() = ApplicationManager.disposeApplication()

  /**
   * Every file gets Go text whatever its extension, so `notes.txt` differs from `main.go` only in
   * its name. That makes the Go/non-Go outcome in the tests depend on the file name alone. Each
   * call loads the project again on the same directory.
   */
  private fun editorContext(name: String): DataContext {
    dir.resolve(name).writeText("package main\n")
    val project = ProjectManager.getInstance().loadAndOpenProject(dir.toString())
    val file = LocalFileSystem.getInstance().findFileByNioFile(dir.resolve(name))!!
    val editor = (FileEditorManager.getInstance(project).openFile(file).single() as TextEditor).editor
    return SimpleDataContext.getSimpleContext(CommonDataKeys.EDITOR, editor)
  }

  /**
   * A getter, so each use reads the extension list again and single() checks every time that
   * exactly one customization is registered.
   */
  private val customization get() = BackendDelegatingActionCustomization.EP_NAME.extensionList.single()

  @Test
  fun `comment actions go speculative only for Go editors with the key on`() {
    val goEditor = editorContext("main.go")
    // Checked before the key is touched: with the key expected off by default, even a Go editor
    // must be unavailable and get no strategy.
    assertFalse(customization.isAvailable(goEditor), "the key is declared off by default")
    assertNull(customization.getActionCallStrategy(goEditor, "CommentByLineComment"))

    Registry.get("go.frontend.speculative.actions.enabled").setValue(true)
    assertTrue(customization.isAvailable(goEditor))
    assertEquals(ActionCallStrategy.FrontendSpeculativeWithBackendCheck, customization.getActionCallStrategy(goEditor, "CommentByLineComment"))
  }

  @Test
  fun `comment actions stay on the backend for other files and without an editor`() {
    // The key is switched on first, so the null strategy and the unavailability below can only
    // come from the file type or the missing editor.
    Registry.get("go.frontend.speculative.actions.enabled").setValue(true)
    assertNull(customization.getActionCallStrategy(editorContext("notes.txt"), "CommentByLineComment"))
    assertFalse(customization.isAvailable(DataContext.EMPTY_CONTEXT))
  }

  @Test
  fun `code style provider is offered except while settings are traversed, and cannot build its page`() {
    val provider = LanguageCodeStyleSettingsProvider.getAllProviders().single()
    assertTrue(provider is GoFrontendLanguageCodeStyleSettingsProvider)
    val error = assertFailsWith<RuntimeException> { provider.createConfigurable(CodeStyleSettings(), CodeStyleSettings()) }
    assertEquals("GoCodeStyleConfigurable not supported on the frontend", error.message)

    // Set only after the provider checks above, because from here on the provider list is expected
    // to be empty.
    TraverseUIMode.getInstance().isActive = true
    assertEquals(emptyList(), LanguageCodeStyleSettingsProvider.getAllProviders())
  }
}
