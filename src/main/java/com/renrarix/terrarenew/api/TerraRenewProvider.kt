package com.renrarix.terrarenew.api

/** Static entry point to the TerraRenew API. get() throws unless TerraRenew is enabled. */
object TerraRenewProvider {
    @Volatile
    private var api: TerraRenewApi? = null

    @JvmStatic
    fun get(): TerraRenewApi {
        // The volatile field is read once, so a concurrent clear() cannot null the value between
        // the check and the return.
        val api = this.api
        checkNotNull(api) { "TerraRenew is not enabled" }
        return api
    }

    internal fun install(value: TerraRenewApi) {
        api = value
    }

    internal fun clear() {
        api = null
    }
}
