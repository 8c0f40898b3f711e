/*
 * Runs on the plain JVM without an Android runner, because the policy objects take plain values:
 * booleans, counts, millisecond times and strings. Each test pins the boundary cases the screens
 * and services rely on, so a changed threshold or order shows up here first.
 */
package com.telmerel.dctrack

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the jobs rest on: pairing input, boot resume, permission setup, sampling, requests. */
class PoliciesTest {
    @Test fun pairingInput() {
        // Lowercases the code, turns runs of hyphens and whitespace into single spaces, and trims
        // the ends.
        assertEquals("alpha bravo charlie delta", PairingInput.normalizeCode("  Alpha-Bravo \t charlie--delta "))
        // Four words are accepted, and so is one ten-letter word; three words and "abcdefgh1" are
        // refused.
        assertTrue(PairingInput.isCode("Alpha-Bravo charlie delta"))
        assertTrue(PairingInput.isCode("abcdefghij"))
        assertFalse(PairingInput.isCode("alpha bravo charlie"))
        assertFalse(PairingInput.isCode("abcdefgh1"))
        // A token of 43 characters with spaces around it is accepted; 44 characters are not.
        assertTrue(PairingInput.isLegacyToken(" " + "a".repeat(42) + "- "))
        assertFalse(PairingInput.isLegacyToken("a".repeat(44)))
    }

    @Test fun bootResume() {
        // Nine flags that yield START; each copy below changes a single named flag.
        val all = BootResumePolicy(true, true, true, true, false, true, true, true, true)
        assertEquals(BootResumeAction.START, all.action())
        // A missing restart consent or background start only downgrades to ASK, while admin
        // disabling or a force stop gives NONE.
        assertEquals(BootResumeAction.ASK, all.copy(restartConsent = false).action())
        assertEquals(BootResumeAction.ASK, all.copy(backgroundStartAllowed = false).action())
        assertEquals(BootResumeAction.NONE, all.copy(adminDisabled = true).action())
        assertEquals(BootResumeAction.NONE, all.copy(forceStopped = true).action())
    }

    @Test fun permissionSetupAsksInOrderAndStopsOnRequiredDenial() {
        val none = PermissionState(35, false, false, false, false, false)
        // Precise location is in the skipped set yet is still returned as the next step;
        // notifications are passed over.
        val setup = PermissionSetup(true, skipped = setOf(PermissionStep.NOTIFICATIONS, PermissionStep.PRECISE_LOCATION))
        assertEquals(PermissionStep.PRECISE_LOCATION, setup.next(none))
        setup.await(PermissionStep.PRECISE_LOCATION)
        // While a step is awaited, next returns null, so no second request is started.
        assertNull(setup.next(none))
        // Returning with the grant clears the wait, and background location comes next.
        setup.returned(none.copy(preciseLocation = true))
        assertEquals(PermissionStep.BACKGROUND_LOCATION, setup.next(none.copy(preciseLocation = true)))
        // Skipping background location keeps setup active; skipping GPS as well ends it.
        setup.skip(PermissionStep.BACKGROUND_LOCATION)
        assertTrue(setup.active)
        setup.skip(PermissionStep.GPS)
        assertFalse(setup.active)
        // On API 28, below the level where Android split out background location, background
        // counts as granted without its own flag.
        assertTrue(PermissionState(28, true, false, false, false, true).run { canTrack && granted(PermissionStep.BACKGROUND_LOCATION) })
    }

    @Test fun samplingAndProbe() {
        // Profile with 60 s moving interval, 600 s stationary interval, and stationary after 120
        // s.
        val sampling = SamplingPolicy(TrackingProfile(movingSeconds = 60, stationarySeconds = 600, stationaryAfterSeconds = 120))
        // Times are milliseconds from the first sample. Trace: save at 0, skip at 30 s, save at 60
        // s, skip at 100 s, save at 180 s, and save again at 185 s when the second value jumps
        // from 1.0 to 25.0.
        assertTrue(sampling.shouldSave(0, 20.0))
        assertFalse(sampling.shouldSave(30_000, 20.0))
        assertTrue(sampling.shouldSave(60_000, 1.0))
        assertFalse(sampling.shouldSave(100_000, 1.0))
        assertTrue(sampling.shouldSave(180_000, 1.0))
        assertTrue(sampling.shouldSave(185_000, 25.0))
        // The default profile probes every 5 s; movingSeconds 62 gives 1 s.
        assertEquals(5_000L, TrackingProfile().probeMillis)
        assertEquals(1_000L, TrackingProfile(movingSeconds = 62).probeMillis)
    }

    @Test fun positionRequests() {
        // Only UUID-shaped ids pass.
        assertTrue(PositionRequestPolicy.validId("c14ed65b-1fa9-4747-b248-822377a7d74c"))
        assertFalse(PositionRequestPolicy.validId("request-1"))
        // The result never goes below 0; the inputs (1_000_000, 0) give 90 000 ms.
        assertEquals(0L, PositionRequestPolicy.remainingMillis(1_000, 2_000))
        assertEquals(90_000L, PositionRequestPolicy.remainingMillis(1_000_000, 0))
        // The result depends on the order of the first two values, and a third value equal to the
        // fourth makes the fix not fresh.
        assertTrue(PositionRequestPolicy.freshFix(100, 200, 300, 1_000))
        assertFalse(PositionRequestPolicy.freshFix(200, 100, 300, 1_000))
        assertFalse(PositionRequestPolicy.freshFix(100, 200, 1_000, 1_000))
        // Nine gives a 60 000 ms retry.
        assertEquals(60_000L, PositionRequestPolicy.retryMillis(9))
    }

    @Test fun brandValuesAndAlarmSequence() {
        // The name is trimmed, the theme is capitalised from "tac" to "Tac", and the given logo
        // URL ends up empty.
        val brand = TrackerBrand.fromValues(mapOf("name" to " North ", "accent" to " #123456", "defaultTheme" to "tac", "logoUrl" to "https://x/logo.png"))
        assertEquals(TrackerBrand(name = "North", defaultTheme = "Tac", logoUrl = ""), brand)
        // With (5, 0), 7 is taken but 3 is refused; with a second argument of 1, even 7 is
        // refused.
        assertEquals(7L, AssistancePolicy.reconciledSequence(5, 0, 7))
        assertNull(AssistancePolicy.reconciledSequence(5, 0, 3))
        assertNull(AssistancePolicy.reconciledSequence(5, 1, 7))
        // A blank token gives an empty identity, and a trailing slash on the URL does not change
        // the identity.
        assertEquals("", AssistancePolicy.identity("https://x/track/", " "))
        assertEquals(AssistancePolicy.identity("https://x/track/", "t"), AssistancePolicy.identity("https://x/track", "t"))
    }
}
