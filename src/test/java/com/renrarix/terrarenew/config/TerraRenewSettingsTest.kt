/*
 * Reads TerraRenewSettings from YAML snippets and calls DurationParser directly. An empty
 * configuration yields the defaults, numeric limits are clamped into ranges, and invalid durations
 * or policy names throw IllegalArgumentException.
 */
package com.renrarix.terrarenew.config

import com.renrarix.terrarenew.core.DurationParser
import java.time.Duration
import org.bukkit.configuration.file.YamlConfiguration
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class TerraRenewSettingsTest {
    private fun settings(yaml: String) = TerraRenewSettings.from(YamlConfiguration().apply { loadFromString(yaml) })

    @Test
    fun `absent keys fall back to the defaults`() {
        // Arguments are in constructor order. The first is the 90-day inactivity period and the
        // second the 30-second confirmation window.
        val expected = TerraRenewSettings(
            Duration.ofDays(90), Duration.ofSeconds(30), Duration.ofMinutes(5), MissedRunPolicy.DELAYED_ONCE,
            Duration.ofMinutes(1), Duration.ofMinutes(15), 8192, "terrarenew_template_", true, true, true, 2,
        )
        assertEquals(expected, TerraRenewSettings.from(YamlConfiguration()))
    }

    @Test
    fun `numeric limits are clamped`() {
        fun limits(blocks: Int, renewals: Int) = settings(
            "renewal: {blocks-per-region-task: $blocks}\nscheduler: {max-renewals-per-check: $renewals}",
        ).let { it.blocksPerRegionTask to it.maxAutomaticRenewalsPerCheck }
        // Blocks per region task have a floor of 256. Renewals per check are held to 1..64, so 0
        // becomes 1 and 65 becomes 64.
        assertEquals(256 to 1, limits(255, 0))
        assertEquals(257 to 64, limits(257, 65))
    }

    @Test
    fun `bad values throw`() {
        // Zero, signs, decimal, leading zero, unknown unit, no unit.
        for (bad in listOf("0s", "-5m", "+5m", "1.5h", "05m", "5w", "15")) {
            assertThrows(IllegalArgumentException::class.java, { DurationParser.parse(bad) }, bad)
        }
        // The settings reader rejects a zero duration just as the parser does.
        assertThrows(IllegalArgumentException::class.java) { settings("inactivity-period: 0d") }
        assertThrows(IllegalArgumentException::class.java) { settings("scheduler: {missed-run-policy: LATER}") }
    }

    @Test
    fun `units ignore case`() {
        // Capital M is still minutes.
        assertEquals(Duration.ofMinutes(15), DurationParser.parse("15M"))
    }
}
