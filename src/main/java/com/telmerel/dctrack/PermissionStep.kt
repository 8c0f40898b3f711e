/*
 * Setup steps in prompt order; only precise location and GPS are required.
 */
package com.telmerel.dctrack

internal enum class PermissionStep(val optional: Boolean) {
    PRECISE_LOCATION(false),
    NOTIFICATIONS(true),
    BACKGROUND_LOCATION(true),
    BATTERY(true),
    GPS(false),
}
