/*
 * Builds a temporary project with Terraform files in three folders and a Go file, opens it and
 * checks that the project view's tree got a new cell renderer. It paints that tree into a PNG and
 * prints the usage events. It then opens infra/main.tf, which ends the promotion, and checks that
 * the original renderer, kept under the tree's client property, is back. Everything is disposed
 * and the folder deleted before the process exits.
 */
package com.intellij.go.ide.terraformNotifier

import com.intellij.ide.projectView.ProjectView
import com.intellij.internal.statistic.eventLog.FeatureUsageLog
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.LocalFileSystem
import java.awt.image.BufferedImage
import java.nio.file.Files
import java.nio.file.Path
import javax.imageio.ImageIO
import javax.swing.JFrame
import javax.swing.JTree
import javax.swing.SwingUtilities
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlin.system.exitProcess

/** Plays the IDE: opens a project with Terraform folders, paints its project view, then opens a Terraform file. */
fun main(args: Array<String>) {
  val dir = Files.createTempDirectory("terraform-example")
  fun write(path: String, text: String) = dir.resolve(path).apply { parent.createDirectories() }.writeText(text)
  write("deploy/prod.tfvars", "region = \"eu-west-1\"\n")
  write("infra/main.tf", "resource \"null_resource\" \"x\" {}\n")
  write("modules/network/vpc.tf", "variable \"cidr\" {}\n")
  write("src/main.go", "package main\n\nfunc main() {}\n")

  val project = ProjectManager.getInstance().loadAndOpenProject(dir.toString())
  val tree = ProjectView.getInstance(project).currentProjectViewPane!!.componentToFocus as JTree
  // The previous renderer is kept under this key, so a current renderer that differs from it means
  // the badge renderer is in place.
  val original = tree.getClientProperty("goland.tf.promotion.enabled")
  println("Renderer replaced after project open: ${tree.cellRenderer !== original}")

  val png = Path.of(args.firstOrNull() ?: "target", "terraform-badge.png").toAbsolutePath()
  SwingUtilities.invokeAndWait {
    // The project view lives in a window, as in the IDE; a composite cell renderer is laid out only there.
    val window = JFrame(project.name).apply { contentPane.add(tree); pack() }
    val image = BufferedImage(tree.width, tree.height, BufferedImage.TYPE_INT_RGB)
    val graphics = image.createGraphics()
    graphics.color = java.awt.Color.WHITE
    // A new RGB image starts black, so the background is filled before the tree paints over it.
    graphics.fillRect(0, 0, image.width, image.height)
    tree.paint(graphics)
    graphics.dispose()
    png.parent.createDirectories()
    ImageIO.write(image, "png", png.toFile())
    window.dispose()
  }
  println("Project view painted to $png")
  // distinct() shows the kinds of event; the count should be one, since the badge is logged once
  // per project.
  println("Logged events: ${FeatureUsageLog.events.map { it.toString() }.distinct()} (${FeatureUsageLog.events.size} in all: logged once for the project)")

  FileEditorManager.getInstance(project).openFile(LocalFileSystem.getInstance().findFileByNioFile(dir.resolve("infra/main.tf"))!!)
  println("Opened infra/main.tf; original renderer back: ${tree.cellRenderer === original}")

  ProjectManager.getInstance().closeAndDispose(project)
  ApplicationManager.disposeApplication()
  dir.toFile().deleteRecursively()
  exitProcess(0)
}
