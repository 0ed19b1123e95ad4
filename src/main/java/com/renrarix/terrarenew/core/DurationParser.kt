/*
 * Turns strings such as "15m" or "6H" into a Duration. The input must be one positive integer and
 * one unit letter, in either case, with surrounding whitespace ignored.
 */
package com.renrarix.terrarenew.core

import java.time.Duration

object DurationParser {
    /**
     * Zero, signs, decimals and inner spaces fail the match, so "0s", "-5m" and "15 m" are
     * rejected.
     */
    private val pattern = Regex("^([1-9][0-9]*)([smhd])\$", RegexOption.IGNORE_CASE)

    @Suppress("ThrowsCount", "ReturnCount")
    fun parse(value: String): Duration {
        val match = pattern.matchEntire(value.trim())
            ?: throw IllegalArgumentException(
                "Invalid duration '$value'; use a positive value such as 30s, 15m, 6h, or 90d",
            )
        val amount = match.groupValues[1].toLong()
        return when (match.groupValues[2].lowercase()) {
            "s" -> Duration.ofSeconds(amount)
            "m" -> Duration.ofMinutes(amount)
            "h" -> Duration.ofHours(amount)
            "d" -> Duration.ofDays(amount)
            else -> error("Validated duration unit was not handled")
        }
    }
}
