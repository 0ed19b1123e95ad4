package com.renrarix.terrarenew.api

/**
 * Identifies what initiated a renewal request.
 */
enum class RenewalCause {
    COMMAND,
    SCHEDULE,
    /**
     * Set by TerraRenewApiImpl for every request made through the public API.
     */
    API
}
