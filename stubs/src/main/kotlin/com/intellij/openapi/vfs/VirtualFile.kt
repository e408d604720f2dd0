// Stand-in for the IDE platform's virtual file system, over the local disk; not the real implementation.
package com.intellij.openapi.vfs

import com.intellij.openapi.components.service
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.util.UserDataHolderBase
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import kotlin.io.path.name

class VirtualFile internal constructor(private val nioPath: Path) : UserDataHolderBase() {
  val name: String get() = nioPath.fileName?.name ?: nioPath.toString()
  val nameSequence: CharSequence get() = name
  val path: String get() = nioPath.toString().replace('\\', '/')
  val url: String get() = "file://$path"
  val isDirectory: Boolean get() = Files.isDirectory(nioPath)
  /**
   * Checks the disk on each call, unlike the IDE's files, which only turn invalid once a refresh
   * sees the deletion.
   */
  val isValid: Boolean get() = Files.exists(nioPath)
  val extension: String? get() = name.substringAfterLast('.', "").ifEmpty { null }
  val fileType: FileType get() = FileTypeManager.getInstance().getFileTypeByFileName(name)
  val parent: VirtualFile? get() = nioPath.parent?.let { LocalFileSystem.getInstance().findFileByNioFile(it) }

  /** The directory's entries sorted by name; a file has none. */
  val children: Array<VirtualFile>
    get() = if (!isDirectory) emptyArray()
    else Files.list(nioPath).use { s -> s.sorted().toList() }.mapNotNull { LocalFileSystem.getInstance().findFileByNioFile(it) }.toTypedArray()

  fun toNioPath(): Path = nioPath
  fun contentsToByteArray(): ByteArray = Files.readAllBytes(nioPath)

  override fun equals(other: Any?) = other is VirtualFile && other.nioPath == nioPath
  override fun hashCode() = nioPath.hashCode()
  override fun toString() = url
}

/** One [VirtualFile] per existing local path, so data kept on a file stays with it. */
class LocalFileSystem {
  private val files = ConcurrentHashMap<Path, VirtualFile>()

  fun findFileByNioFile(path: Path): VirtualFile? {
    val normalized = path.toAbsolutePath().normalize()
    if (!Files.exists(normalized)) return null
    return files.getOrPut(normalized) { VirtualFile(normalized) }
  }

  fun findFileByPath(path: String): VirtualFile? = findFileByNioFile(Path.of(path))

  companion object {
    @JvmStatic fun getInstance(): LocalFileSystem = service()
  }
}

class VirtualFileManager {
  fun findFileByNioPath(path: Path): VirtualFile? = LocalFileSystem.getInstance().findFileByNioFile(path)
  fun findFileByUrl(url: String): VirtualFile? = url.removePrefix("file://").takeIf { it != url }?.let { LocalFileSystem.getInstance().findFileByPath(it) }

  companion object {
    @JvmStatic fun getInstance(): VirtualFileManager = service()
  }
}
