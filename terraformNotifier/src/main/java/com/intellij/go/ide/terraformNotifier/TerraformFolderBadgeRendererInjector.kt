/*
 * While a Terraform promotion is open, this startup activity for each project wraps the project
 * view tree's cell renderer so that one directory row holding Terraform files gets a logo beside
 * its label. The promotion state is stored app-wide in PropertiesComponent as a first-shown
 * timestamp, written when the badge first attaches, and a dismissed flag. The wrapper always
 * renders through the original renderer, which is kept as a tree client property so it can be put
 * back later. Opening a Terraform file dismisses the promotion, turns off the tree's help tooltip
 * and restores that original renderer.
 */
package com.intellij.go.ide.terraformNotifier

import com.intellij.go.ide.terraformNotifier.fus.GoTerraformUsageCollector
import com.intellij.go.ide.terraformNotifier.icons.GOIdeTerraformNotifierIcons
import com.intellij.ide.HelpTooltip
import com.intellij.ide.projectView.ProjectView
import com.intellij.ide.projectView.impl.nodes.PsiDirectoryNode
import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.application.EDT
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.vfs.VirtualFile
import java.awt.Component
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTree
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.TreeCellRenderer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Adds a Terraform logo badge to the first project view folder that contains Terraform files.
 */
internal class TerraformFolderBadgeRendererInjector : ProjectActivity {

    // ------------ promotion timing helpers ------------

    private val appFirstShownKey = "goland.terraform.promotion.firstShownAt"
    private val appDismissedKey = "goland.terraform.promotion.dismissed"
    /**
     * The 90L forces Long arithmetic, because 90 days is 7,776,000,000 ms, which does not fit in
     * an Int.
     */
    private val threeMonthsMs = 90L * 24 * 60 * 60 * 1_000

    /**
     * A result of 0 means no timestamp was ever stored, and isPromoActive reads that as not yet
     * shown.
     */
    private fun appFirstShown(): Long =
        PropertiesComponent.getInstance().getLong(appFirstShownKey, 0)

    /**
     * The time is stored as a string of milliseconds, which getLong parses back.
     */
    private fun markAppFirstShown() =
        PropertiesComponent.getInstance().setValue(appFirstShownKey, System.currentTimeMillis().toString())

    private fun isDismissed(): Boolean =
        PropertiesComponent.getInstance().getBoolean(appDismissedKey, false)

    private fun dismiss() =
        PropertiesComponent.getInstance().setValue(appDismissedKey, true)

    /**
     * This is recomputed on each access, so every renderer call sees a dismissal or expiry at
     * once. If the stamp is T, the promotion is active at T+90 days and inactive one millisecond
     * later.
     */
    private val isPromoActive: Boolean
        get() {
            if (isDismissed()) return false

            val first = appFirstShown()
            if (first == 0L) return true  // will be stamped on first injection

            // The promotion is still active at exactly 90 days after the first-shown stamp.
            return System.currentTimeMillis() - first <= threeMonthsMs
        }

    // ------------ activity entry point ------------

    override suspend fun execute(project: Project) {
        // Returning here leaves the tree's renderer untouched once the promotion has expired or
        // been dismissed.
        if (!isPromoActive) return

        // The badge folder and its usage event belong to this project, not to the application.
        var targetDirUrl: String? = null
        var badgeShownLogged = false

        // Swing components are read and changed on the EDT. If the pane has no JTree, the block
        // yields null, and execute returns without subscribing to file opens.
        val tree = withContext(Dispatchers.EDT) {
            val tree = ProjectView.getInstance(project).currentProjectViewPane?.componentToFocus as? JTree ?: return@withContext null

            val original = tree.cellRenderer
            // Saved so that restoreOriginalRenderer can find the original renderer later.
            tree.putClientProperty(origRendererKey, original)

            tree.cellRenderer = object : TreeCellRenderer {
                override fun getTreeCellRendererComponent(
                    tree: JTree, value: Any, selected: Boolean, expanded: Boolean,
                    leaf: Boolean, row: Int, hasFocus: Boolean,
                ): Component {
                    // Every row is drawn by the original renderer first, so rows that get no badge
                    // look unchanged.
                    val base = original.getTreeCellRendererComponent(
                        tree, value, selected, expanded, leaf, row, hasFocus
                    )

                    // guard - only show for active promo
                    if (!isPromoActive) return base

                    // Only rows whose DefaultMutableTreeNode holds a PsiDirectoryNode can get the
                    // badge.
                    val dirVf = resolveDirectoryVirtualFile(value) ?: return base

                    // pick the first rendered directory that contains Terraform files
                    if (targetDirUrl == null && hasTfChild(dirVf)) targetDirUrl = dirVf.url
                    // Once set, targetDirUrl never changes, so it stays the first directory with
                    // Terraform files that was painted, and later Terraform directories get no
                    // badge.
                    if (dirVf.url != targetDirUrl) return base

                    // stamp first-shown time (app-wide) the very first time we attach the badge
                    if (appFirstShown() == 0L) markAppFirstShown()

                    // Logged once per project, not on every paint of the target row.
                    if (!badgeShownLogged) {
                        badgeShownLogged = true
                        GoTerraformUsageCollector.logBadgeShown(project)
                    }

                    val iconLabel = JLabel(GOIdeTerraformNotifierIcons.TerraformPromo).apply { isOpaque = false }

                    // A new panel is built on every paint of the target row.
                    return JPanel().apply {
                        isOpaque = false
                        layout = BoxLayout(this, BoxLayout.X_AXIS)
                        val baseComponent = base as? JComponent
                        // prevent the base renderer from expanding horizontally
                        baseComponent?.maximumSize = baseComponent.preferredSize
                        add(baseComponent)
                        add(Box.createHorizontalStrut(6))
                        add(iconLabel)
                    }
                }
            }
            tree
        } ?: return

        // dismiss once a Terraform file is opened - app-wide
        project.messageBus.simpleConnect()
            .subscribe(FileEditorManagerListener.FILE_EDITOR_MANAGER, object : FileEditorManagerListener {
                override fun fileOpened(source: FileEditorManager, file: VirtualFile) {
                    // Names are lowercased first, so "Main.TF" counts. Opening another Terraform
                    // file later repeats these three steps.
                    if (!isTFFile(file.name.lowercase())) return
                    dismiss()
                    tree.disableTooltip()
                    // The tree is looked up again here, and nothing is restored if that tree has
                    // no saved renderer.
                    restoreOriginalRenderer(project)
                }
            })
    }

    private fun JTree.disableTooltip() {
        // A condition that always returns false stops HelpTooltip popups on this tree.
        HelpTooltip.setMasterPopupOpenCondition(this) { false }
        this.toolTipText = null
    }

    // file names treated as Terraform files
    private fun isTFFile(fileName: String) =
        fileName.endsWith(".tf") || fileName.endsWith(".tfvars") || fileName.endsWith(".tf.json") || fileName == "terragrunt.hcl"

    // ------------ renderer lifecycle ------------

    private fun restoreOriginalRenderer(project: Project) {
        val tree = ProjectView.getInstance(project).currentProjectViewPane?.componentToFocus as? JTree ?: return
        val orig = tree.getClientProperty(origRendererKey) as? TreeCellRenderer ?: return
        tree.cellRenderer = orig
        tree.repaint()
    }

    /**
     * This is the client property key under which the tree keeps its original renderer.
     */
    private val origRendererKey = "goland.tf.promotion.enabled"

    private fun resolveDirectoryVirtualFile(value: Any?): VirtualFile? {
        val nodeObj = (value as? DefaultMutableTreeNode)?.userObject
        return (nodeObj as? PsiDirectoryNode)?.virtualFile
    }

    /**
     * Only direct children that are files are checked, so a folder whose Terraform files sit only
     * in subfolders gives false. Null children also give false.
     */
    private fun hasTfChild(vf: VirtualFile) =
        vf.children?.any { child -> !child.isDirectory && isTFFile(child.name.lowercase()) } ?: false
}
