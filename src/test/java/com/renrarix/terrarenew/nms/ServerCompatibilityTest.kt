/*
 * Checks how version strings parse into MinecraftVersion, and how ServerCompatibility maps a
 * version plus the Folia flag to a GenerationProfile or refuses it with IllegalArgumentException.
 * The paper and folia helpers differ only in that flag.
 */
package com.renrarix.terrarenew.nms

import com.renrarix.terrarenew.nms.GenerationProfile.*
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class ServerCompatibilityTest {
    private fun v(text: String) = MinecraftVersion.parse(text)
    private fun paper(text: String) = ServerCompatibility.profile(v(text), folia = false)
    private fun folia(text: String) = ServerCompatibility.profile(v(text), folia = true)

    @Test
    fun `versions parse with an optional patch and order numerically`() {
        assertEquals(MinecraftVersion(1, 21, 0), v("1.21"))
        assertEquals(MinecraftVersion(26, 1, 0), v("26.1"))
        // Parts compare as numbers, so patch 11 sorts above 4 and major 26 above 1.
        assertTrue(v("1.21.4") < v("1.21.11") && v("1.21.11") < v("26.1"))
        // A build suffix, a non-numeric text and a lone major number all fail to parse.
        for (bad in listOf("1.21.4-R0.1", "abc", "1")) {
            assertThrows(IllegalArgumentException::class.java, { v(bad) }, bad)
        }
    }

    @Test
    fun `supported versions get their generation profile`() {
        // Paper shares one template profile from 1.21 through 1.21.11 and uses another for 26.2.
        // Folia gets a different profile for each of 1.21.4, 1.21.7, 1.21.11 and 26.1.
        assertEquals(listOf(PAPER_TEMPLATE_1_21, PAPER_TEMPLATE_1_21, PAPER_TEMPLATE_26), listOf("1.21", "1.21.11", "26.2").map(::paper))
        assertEquals(
            listOf(FOLIA_NMS_1_21, FOLIA_NMS_1_21_5, FOLIA_NMS_1_21_11, FOLIA_NMS_26),
            listOf("1.21.4", "1.21.7", "1.21.11", "26.1.0").map(::folia),
        )
    }

    @Test
    fun `unsupported versions are refused`() {
        // Folia needs 1.21.4, Paper does not.
        assertFalse(ServerCompatibility.isSupported(v("1.21.3"), folia = true))
        assertEquals(PAPER_TEMPLATE_1_21, paper("1.21.3"))
        // 1.20.6 lies below both supported ranges, and 1.21.12 and 26.3 lie above them.
        for (version in listOf("1.20.6", "1.21.12", "26.3")) {
            assertThrows(IllegalArgumentException::class.java, { paper(version) }, version)
            assertThrows(IllegalArgumentException::class.java, { folia(version) }, version)
        }
    }
}
