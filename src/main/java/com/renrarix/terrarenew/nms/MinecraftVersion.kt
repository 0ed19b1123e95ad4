/*
 * Parses and orders Minecraft release numbers. parse accepts two or three dot-separated numeric
 * parts, and compareTo ranks versions by major, then minor, then patch.
 */
package com.renrarix.terrarenew.nms

/** A Minecraft release, ordered by major, minor and patch. */
data class MinecraftVersion(val major: Int, val minor: Int, val patch: Int) : Comparable<MinecraftVersion> {
    override fun compareTo(other: MinecraftVersion): Int =
        compareValuesBy(this, other, MinecraftVersion::major, MinecraftVersion::minor, MinecraftVersion::patch)

    override fun toString(): String = "$major.$minor.$patch"

    companion object {
        /**
         * The third group is optional. When it is absent, it destructures as an empty string,
         * which parse turns into patch 0. Text with any suffix, such as "1.21.4-pre1", does not
         * match.
         */
        private val pattern = Regex("^(\\d+)\\.(\\d+)(?:\\.(\\d+))?$")

        /** "1.21" reads as 1.21.0 and "26.1" as 26.1.0; anything else is refused. */
        fun parse(value: String): MinecraftVersion {
            val match = pattern.matchEntire(value.trim())
                ?: throw IllegalArgumentException("Unrecognised Minecraft version '$value'")
            val (major, minor, patch) = match.destructured
            return MinecraftVersion(major.toInt(), minor.toInt(), patch.ifEmpty { "0" }.toInt())
        }
    }
}
