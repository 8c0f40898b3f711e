/*
 * Resolves a six-color theme from a mode string and the system night setting, with each color
 * parsed to an int. "Tac" and dark modes pick fixed palettes, and anything else falls back to
 * light; the brand identity then replaces the accent, and in "Tac" mode the surface too.
 */
package com.telmerel.dctrack

import android.content.res.Configuration
import android.graphics.Color

data class BrandTheme(
    val background: Int,
    val surface: Int,
    val text: Int,
    val muted: Int,
    val accent: Int,
    val good: Int,
) {
    companion object {
        fun resolve(mode: String, configuration: Configuration, identity: TrackerBrand = TrackerBrand()): BrandTheme {
            // Masking keeps only the night bits, so other uiMode flags cannot change the result.
            val darkSystem = (configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
            val base = when {
                mode == "Tac" -> palette("#111612", "#29362B", "#EEF1EE", "#C4CBC6", "#FF860A", "#75D7A2")
                // "System" under a light configuration, or any unrecognized mode string, falls
                // through to the light palette.
                mode == "Dark" || (mode == "System" && darkSystem) -> palette("#111416", "#1C2226", "#F0F2F3", "#B2BCC4", "#FF860A", "#75D7A2")
                else -> palette("#F4F5F3", "#FFFFFF", "#202520", "#59625A", "#FF860A", "#227044")
            }
            // Color.parseColor throws IllegalArgumentException for strings it cannot parse, so the
            // brand strings must be valid color strings.
            return base.copy(surface = if (mode == "Tac") Color.parseColor(identity.green) else base.surface, accent = Color.parseColor(identity.accent))
        }

        private fun palette(background: String, surface: String, text: String, muted: String, accent: String, good: String) =
            BrandTheme(Color.parseColor(background), Color.parseColor(surface), Color.parseColor(text), Color.parseColor(muted), Color.parseColor(accent), Color.parseColor(good))
    }
}
