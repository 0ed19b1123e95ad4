/*
 * Policy for missed runs, read case-insensitively from trimmed text; unknown values throw
 * IllegalArgumentException.
 */
package com.renrarix.terrarenew.config

enum class MissedRunPolicy {
    DELAYED_ONCE,
    SKIP;

    companion object {
        fun parse(value: String): MissedRunPolicy =
            entries.firstOrNull { it.name.equals(value.trim(), true) }
                ?: throw IllegalArgumentException("Unknown missed-run policy: $value")
    }
}
