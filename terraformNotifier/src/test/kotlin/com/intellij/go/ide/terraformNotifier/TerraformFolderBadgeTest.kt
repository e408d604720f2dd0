/*
 * Tests the Terraform promotion through a real project view. Each test opens a project over a
 * temporary folder and renders its tree rows through the tree's current cell renderer to see which
 * rows carry the badge icon. The tests cover one badge logged once, dismissal when a Terraform
 * file is opened, and the 90-day limit counted from the first-shown time in PropertiesComponent.
 */
package com.intellij.go.ide.terraformNotifier

import com.intellij.go.ide.terraformNotifier.icons.GOIdeTerraformNotifierIcons
import com.intellij.ide.projectView.ProjectView
import com.intellij.ide.util.PropertiesComponent
import com.intellij.internal.statistic.eventLog.FeatureUsageLog
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.LocalFileSystem
import java.awt.Container
import java.nio.file.Path
import javax.swing.JLabel
import javax.swing.JTree
import javax.swing.tree.DefaultMutableTreeNode
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertSame
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class TerraformFolderBadgeTest {
  @TempDir
  lateinit var dir: Path

  @BeforeEach
  fun setUp() {
    // The letter prefixes fix the row order. b_infra is the first rendered folder with a Terraform
    // file, so it alone gets the badge, though c_more and d_nested/deep hold such files too. The
    // upper-case .TFVARS shows that the extension check ignores case.
    for ((path, text) in listOf("a_app/main.go" to "package main", "b_infra/main.tf" to "", "c_more/vars.TFVARS" to "", "d_nested/deep/x.tf" to "")) {
      dir.resolve(path).apply { parent.createDirectories() }.writeText(text)
    }
    FeatureUsageLog.events.clear()
  }

  /**
   * The tests write application-wide properties (the dismissed flag, the first-shown time), so the
   * application is disposed after each one.
   */
  @AfterEach
  fun tearDown() = ApplicationManager.disposeApplication()

  private fun tree(project: Project) = ProjectView.getInstance(project).currentProjectViewPane!!.componentToFocus as JTree

  /** The names of the rendered rows that carry the badge, rendering every row in order as the tree does. */
  private fun badgedRows(tree: JTree): List<String> {
    // Preorder visits each node before its children, the top-down row order of a fully expanded
    // tree. A row counts as badged when the renderer returns a container holding a label with the
    // badge icon.
    val nodes = (tree.model.root as DefaultMutableTreeNode).preorderEnumeration().toList()
    return nodes.filter { node ->
      val component = tree.cellRenderer.getTreeCellRendererComponent(tree, node, false, true, false, 0, false)
      (component as? Container)?.components.orEmpty().any { it is JLabel && it.icon === GOIdeTerraformNotifierIcons.TerraformPromo }
    }.map { it.toString() }
  }

  @Test
  fun `badge goes to the first rendered folder holding Terraform files, stamps and logs`() {
    val project = ProjectManager.getInstance().loadAndOpenProject(dir.toString())
    assertEquals(listOf("b_infra"), badgedRows(tree(project)))
    // A second rendering pass must badge the same folder, neither moving nor dropping the badge.
    assertEquals(listOf("b_infra"), badgedRows(tree(project)), "painted again")
    assertTrue(PropertiesComponent.getInstance().getLong("goland.terraform.promotion.firstShownAt", 0) > 0)
    assertEquals(listOf("terraform.plugin.badge.shown"), FeatureUsageLog.events.map { it.eventId }, "logged once for the project")

    // This root lies inside the first project's folder but is opened as a project of its own, and
    // its badge goes on ops.
    val other = dir.resolve("other").apply { resolve("ops/main.tf").apply { parent.createDirectories() }.writeText("") }
    assertEquals(listOf("ops"), badgedRows(tree(ProjectManager.getInstance().loadAndOpenProject(other.toString()))), "a second project gets its own badge")
  }

  @Test
  fun `opening a Terraform file dismisses the promotion and restores the renderer`() {
    val project = ProjectManager.getInstance().loadAndOpenProject(dir.toString())
    val tree = tree(project)
    val original = assertNotNull(tree.getClientProperty("goland.tf.promotion.enabled"))
    FileEditorManager.getInstance(project).openFile(LocalFileSystem.getInstance().findFileByNioFile(dir.resolve("a_app/main.go"))!!)
    assertEquals(listOf("b_infra"), badgedRows(tree), "a Go file keeps the badge")

    FileEditorManager.getInstance(project).openFile(LocalFileSystem.getInstance().findFileByNioFile(dir.resolve("c_more/vars.TFVARS"))!!)
    assertSame(original, tree.cellRenderer)
    assertTrue(PropertiesComponent.getInstance().getBoolean("goland.terraform.promotion.dismissed", false))
    val secondTree = tree(ProjectManager.getInstance().loadAndOpenProject(dir.toString()))
    assertEquals(emptyList(), badgedRows(secondTree), "dismissed app-wide")
  }

  @Test
  fun `the promotion ends 90 days after the badge was first shown`() {
    // A day is 86,400,000 ms: 89 days ago is inside the 90-day window, while 91 days ago is past
    // it, and then no renderer is attached at all.
    val day = 24L * 60 * 60 * 1000
    PropertiesComponent.getInstance().setValue("goland.terraform.promotion.firstShownAt", (System.currentTimeMillis() - 89 * day).toString())
    assertEquals(listOf("b_infra"), badgedRows(tree(ProjectManager.getInstance().loadAndOpenProject(dir.toString()))))

    PropertiesComponent.getInstance().setValue("goland.terraform.promotion.firstShownAt", (System.currentTimeMillis() - 91 * day).toString())
    val tree = tree(ProjectManager.getInstance().loadAndOpenProject(dir.toString()))
    assertEquals(null, tree.getClientProperty("goland.tf.promotion.enabled"), "nothing attached")
  }
}
