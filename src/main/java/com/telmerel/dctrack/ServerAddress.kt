package com.telmerel.dctrack

/**
 * In current, null gives the default, and trailing slashes and case are ignored when matching the
 * legacy address.
 */
internal object ServerAddress {
    private const val LEGACY_DEV_URL = "https://dev.tracking.example/gps-tracker"
    const val DEFAULT = "https://dev.tracking.example/track"

    // A saved legacy address is replaced by the default.
    fun current(saved: String?): String =
        saved?.trim()?.trimEnd('/')?.let { if (it.equals(LEGACY_DEV_URL, ignoreCase = true)) DEFAULT else it } ?: DEFAULT
}
