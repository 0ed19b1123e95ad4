package com.renrarix.terrarenew.nms

/**
 * How fresh terrain is generated: through template worlds on Paper, or in memory through
 * Minecraft's internals on Folia, whose shape differs between these version lines.
 */
enum class GenerationProfile {
    PAPER_TEMPLATE_1_21,
    PAPER_TEMPLATE_26,
    FOLIA_NMS_1_21,
    FOLIA_NMS_1_21_5,
    FOLIA_NMS_1_21_11,
    FOLIA_NMS_26,
}
