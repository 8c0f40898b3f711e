/*
 * Drives permission prompts in PermissionStep order: next offers the first step that is neither
 * granted nor attempted, await marks it pending, and returned clears it. Skipping or being denied
 * a required step, or calling cancel, ends the flow for good; optional steps are just marked
 * attempted.
 */
package com.telmerel.dctrack

internal class PermissionSetup(
    val startAfter: Boolean,
    skipped: Set<PermissionStep> = emptySet(),
    var waiting: PermissionStep? = null,
) {
    /**
     * Required steps passed in skipped are dropped, so next offers them again.
     */
    val attempted: MutableSet<PermissionStep> = skipped.filterTo(mutableSetOf()) { it.optional }
    var active = true
        private set

    init { waiting?.let(attempted::add) }

    fun next(state: PermissionState): PermissionStep? =
        if (!active || waiting != null) null
        else PermissionStep.entries.firstOrNull { !state.granted(it) && it !in attempted }

    fun await(step: PermissionStep) {
        attempted += step
        waiting = step
    }

    fun returned(state: PermissionState) {
        val step = waiting ?: return
        waiting = null
        if (!step.optional && !state.granted(step)) active = false
    }

    fun skip(step: PermissionStep) {
        attempted += step
        waiting = null
        if (!step.optional) active = false
    }

    fun cancel() {
        active = false
        waiting = null
    }
}
