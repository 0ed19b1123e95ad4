/*
 * Recursively deletes a template world directory, but only after path, symlink, name-prefix and
 * marker-file checks pass; any failed check returns false without touching the disk.
 */
package com.renrarix.terrarenew.renewal

import java.nio.file.Files
import java.nio.file.Path
import java.util.Comparator

object TemplateDirectoryCleaner {
    const val MARKER = ".terrarenew-template"

    fun delete(directory: Path, worldContainer: Path, namePrefix: String): Boolean {
        val root = worldContainer.toAbsolutePath().normalize()
        // Both paths are normalized first, so '..' segments cannot move the target outside the
        // checked root.
        val target = directory.toAbsolutePath().normalize()
        // Only delete marked, prefixed, non-symlinked directories strictly inside the world container.
        if (target == root || !target.startsWith(root)) return false
        if (Files.isSymbolicLink(target) || !target.fileName.toString().startsWith(namePrefix)) return false
        if (!Files.isRegularFile(target.resolve(MARKER))) return false

        // Reverse order deletes children before parents, so each directory is empty when removed;
        // single-file failures are ignored.
        Files.walk(target).use { paths ->
            paths.sorted(Comparator.reverseOrder()).forEach { runCatching { Files.deleteIfExists(it) } }
        }
        // Success means the target is gone, because errors during the walk were swallowed.
        return !Files.exists(target)
    }
}
