package com.zenladex.ddot.api.models

/** Error codes returned by the CGM package API. */
object CgmPackageApiErrorCode {
    /**
     * The value must match the code string the API sends, character for character.
     */
    const val MODULE_DISABLED = "MODULE_DISABLED"
}
