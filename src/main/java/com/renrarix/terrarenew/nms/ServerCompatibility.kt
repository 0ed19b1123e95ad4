/*
 * Decides whether a server version is supported and which generation profile it uses. profile
 * calls isSupported first and throws IllegalArgumentException otherwise, so its branches only see
 * 1.21.0 to 1.21.11, 26.1.0 to 26.1.2 and 26.2.0.
 */
package com.renrarix.terrarenew.nms

/** Explicit matrix of supported server versions and their generation profiles. */
object ServerCompatibility {
    val minimumPaper = MinecraftVersion(1, 21, 0)
    val minimumFolia = MinecraftVersion(1, 21, 4)
    val maximum = MinecraftVersion(26, 2, 0)

    fun profile(version: MinecraftVersion, folia: Boolean): GenerationProfile {
        require(isSupported(version, folia)) {
            "Unsupported ${if (folia) "Folia" else "Paper"} Minecraft version $version"
        }
        return when {
            // Branch order matters: Folia 1.21.11 takes the first branch, 1.21.7 the second,
            // 1.21.4 the third.
            folia && version.major == 1 && version.patch >= 11 -> GenerationProfile.FOLIA_NMS_1_21_11
            folia && version.major == 1 && version.patch >= 5 -> GenerationProfile.FOLIA_NMS_1_21_5
            folia && version.major == 1 -> GenerationProfile.FOLIA_NMS_1_21
            folia -> GenerationProfile.FOLIA_NMS_26
            version.major == 1 -> GenerationProfile.PAPER_TEMPLATE_1_21
            else -> GenerationProfile.PAPER_TEMPLATE_26
        }
    }

    fun isSupported(version: MinecraftVersion, folia: Boolean): Boolean {
        val supportedLine = when {
            version.major == 1 && version.minor == 21 && version.patch in 0..11 -> true
            version.major == 26 && version.minor == 1 && version.patch in 0..2 -> true
            version.major == 26 && version.minor == 2 && version.patch == 0 -> true
            else -> false
        }
        // Folia also needs at least 1.21.4, so 1.21.2 passes on Paper but fails on Folia.
        return supportedLine && version <= maximum && (!folia || version >= minimumFolia)
    }
}
