package com.renrarix.terrarenew.api

import java.util.UUID

/**
 * Shared contract for targets that can be renewed.
 */
sealed interface RenewalTarget {

    /** Target type. */
    val kind: RenewalKind

    /** UUID of the world to which the target belongs. */
    val worldId: UUID

}
