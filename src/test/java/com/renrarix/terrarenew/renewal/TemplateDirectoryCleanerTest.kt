/*
 * Checks that TemplateDirectoryCleaner.delete removes a directory only when it lies inside the
 * container, carries the prefix and holds the marker. Otherwise it returns false and leaves
 * everything in place. folder builds a prefixed directory holding a nested region file and, by
 * default, the marker, so each refused case differs in one respect.
 */
package com.renrarix.terrarenew.renewal

import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class TemplateDirectoryCleanerTest {
    @TempDir
    lateinit var base: Path
    private val prefix = "terrarenew_template_"

    // A prefixed folder holding a nested file, and the marker unless told otherwise.
    private fun folder(parent: Path, name: String = "x", marked: Boolean = true): Path {
        val path = Files.createDirectories(parent.resolve("$prefix$name/region"))
        Files.writeString(path.resolve("r.0.0.mca"), "data")
        if (marked) Files.createFile(path.resolveSibling(TemplateDirectoryCleaner.MARKER))
        // This returns the prefixed folder, which is the parent of the region directory.
        return path.parent
    }

    private fun delete(directory: Path, container: Path) = TemplateDirectoryCleaner.delete(directory, container, prefix)

    @Test
    fun `unsafe folders are refused and left alone`() {
        val container = folder(base, "container")
        val outside = folder(base, "outside")
        val unmarked = folder(container, marked = false)
        // The folder is renamed to drop the prefix while keeping its marker and file.
        val unprefixed = Files.move(folder(container, "y"), container.resolve("world_nether"))
        // The link itself is prefixed and sits inside the container, but it points at a marked
        // folder outside it.
        val link = Files.createSymbolicLink(container.resolve("${prefix}link"), outside)
        // Starts with the container's path but normalises to the folder beside it.
        val escaping = container.resolve("../${prefix}outside")

        for (refused in listOf(container, escaping, unprefixed, unmarked, link)) {
            assertFalse(delete(refused, container), refused.toString())
        }
        for (kept in listOf(container, outside, unprefixed, unmarked)) {
            assertTrue(Files.exists(kept.resolve("region/r.0.0.mca")), kept.toString())
        }
        // outside still holding its file and the link still existing show that delete neither
        // followed nor removed the link.
        assertTrue(Files.isSymbolicLink(link))
    }

    @Test
    fun `a marked, prefixed folder inside the container is deleted`() {
        val template = folder(base)
        assertTrue(delete(template, base))
        assertFalse(Files.exists(template))
    }
}
