package com.telmerel.dctrack

data class BootResumePolicy(
    val enabled: Boolean,
    val consent: Boolean,
    val restartConsent: Boolean,
    val paired: Boolean,
    val adminDisabled: Boolean,
    val preciseLocation: Boolean,
    val backgroundLocation: Boolean,
    val gpsEnabled: Boolean,
    val backgroundStartAllowed: Boolean,
    val forceStopped: Boolean = false,
) {
    // Start only when every requirement is met; ask when tracking is allowed but something is missing.
    fun action(): BootResumeAction = when {
        // These block resume outright regardless of permissions; forceStopped defaults to false.
        !enabled || !consent || !paired || adminDisabled || forceStopped -> BootResumeAction.NONE
        // A missing restart consent yields ASK, not NONE.
        restartConsent && preciseLocation && backgroundLocation && gpsEnabled && backgroundStartAllowed -> BootResumeAction.START
        else -> BootResumeAction.ASK
    }
}
