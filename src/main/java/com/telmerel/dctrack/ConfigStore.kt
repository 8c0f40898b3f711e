/*
 * Keeps the device's pairing, consent, tracking state and server-given settings in one private
 * preferences file and reads them back with defaults. Pairing and config updates both run under
 * AssistanceController.identityLock. Each config reply is applied with an identity built from
 * server and token, so a reply fetched for an earlier pairing is dropped. Getters such as brand
 * and profile rebuild their objects from the stored keys on every access, so they see each write
 * at once.
 */
package com.telmerel.dctrack

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

/**
 * The device's settings in the "tracker" preferences: pairing, consent, tracking state and what
 * the server's config last said.
 */
class ConfigStore(private val context: Context) {
    /**
     * Exposed so callers can read and write keys that have no property here, such as status and
     * last_sent.
     */
    val prefs: SharedPreferences = context.getSharedPreferences("tracker", Context.MODE_PRIVATE)

    val token: String get() = prefs.getString("token", "").orEmpty()
    val server: String get() = ServerAddress.current(prefs.getString("server", null))
    val callsign: String get() = prefs.getString("callsign", "").orEmpty()
    val workspaceSlug: String? get() = prefs.getString("workspace_slug", null)
    val brandVersion: String get() = prefs.getString("brand_version", "").orEmpty()

    var consent: Boolean
        get() = prefs.getBoolean("consent", false)
        set(value) = prefs.edit().putBoolean("consent", value).apply()
    var assistanceConsent: Boolean
        get() = prefs.getBoolean("assistance_consent", false)
        set(value) = prefs.edit().putBoolean("assistance_consent", value).apply()
    var enabled: Boolean
        get() = prefs.getBoolean("enabled", false)
        set(value) = prefs.edit().putBoolean("enabled", value).apply()
    /**
     * With no stored choice, the theme follows the current brand's default, so a new brand can
     * change it until a theme is set.
     */
    var theme: String
        get() = prefs.getString("theme", null) ?: brand.defaultTheme
        set(value) = prefs.edit().putString("theme", value).apply()
    var language: LanguageChoice
        get() = AppLanguage.selected(context)
        set(value) = AppLanguage.set(context, value)

    /**
     * A missing brand gives the default TrackerBrand, and stored text that is not valid JSON gives
     * fromValues an empty map. Each top-level key becomes a string, so {"name":"North","size":2}
     * yields name to North and size to 2.
     */
    val brand: TrackerBrand
        get() {
            val stored = prefs.getString("brand", null) ?: return TrackerBrand()
            val values = runCatching { JSONObject(stored) }.getOrNull() ?: JSONObject()
            return TrackerBrand.fromValues(values.keys().asSequence().associateWith { values.optString(it) })
        }

    /**
     * Each field falls back to the default profile's value on its own. The speed threshold is
     * stored as a Float, so a value such as 12.3 comes back as the nearest float rather than
     * exactly 12.3.
     */
    internal val profile: TrackingProfile
        get() {
            val defaults = TrackingProfile()
            return TrackingProfile(
                prefs.getInt("moving_seconds", defaults.movingSeconds),
                prefs.getInt("stationary_seconds", defaults.stationarySeconds),
                prefs.getInt("stationary_after_seconds", defaults.stationaryAfterSeconds),
                prefs.getFloat("speed_threshold_kph", defaults.speedThresholdKph.toFloat()).toDouble(),
                prefs.getInt("upload_seconds", defaults.uploadSeconds),
            )
        }

    fun maxOfflineDays(): Int = prefs.getInt("max_offline_days", 7)

    // The server's clock, from the offset measured when its config last arrived.
    fun serverNow(): Long = System.currentTimeMillis() + prefs.getLong("server_offset", 0)

    /**
     * Commits the new server and token synchronously before the reply is applied. The identity is
     * built from this.server, the resolved stored address, so it equals what applyConfig
     * recomputes and the first config is not discarded.
     */
    fun savePairing(server: String, token: String, response: JSONObject) {
        synchronized(AssistanceController.identityLock) {
            prefs.edit().putString("server", server).putString("token", token).commit()
            applyConfig(response, AssistancePolicy.identity(this.server, token))
        }
    }

    /**
     * Applies the server's config only while the pairing it was fetched for is still the saved
     * one. A reply without brand keeps the stored brand, as the server leaves out an unchanged one.
     */
    fun applyConfig(response: JSONObject, generation: String) {
        synchronized(AssistanceController.identityLock) {
            if (AssistancePolicy.identity(server, token) != generation) return
            val edit = prefs.edit()
            response.optJSONObject("device")?.let {
                // A device block without enabled counts as enabled, so admin_disabled becomes
                // false. A missing callsign keeps the stored one.
                edit.putString("callsign", it.optString("callsign", callsign)).putBoolean("admin_disabled", !it.optBoolean("enabled", true))
            }
            response.optJSONObject("profile")?.let {
                // Absent profile keys keep their current values, so a reply holding only
                // uploadSeconds changes just that interval.
                val current = profile
                edit.putInt("moving_seconds", it.optInt("movingSeconds", current.movingSeconds))
                    .putInt("stationary_seconds", it.optInt("stationarySeconds", current.stationarySeconds))
                    .putInt("stationary_after_seconds", it.optInt("stationaryAfterSeconds", current.stationaryAfterSeconds))
                    .putFloat("speed_threshold_kph", it.optDouble("speedThresholdKph", current.speedThresholdKph).toFloat())
                    .putInt("upload_seconds", it.optInt("uploadSeconds", current.uploadSeconds))
                    .putInt("max_offline_days", it.optInt("maxOfflineDays", maxOfflineDays()))
            }
            response.optJSONObject("brand")?.let {
                edit.putString("brand", it.toString()).putString("brand_version", response.optString("brandVersion"))
            }
            // The offset is server time minus local time. A serverTime of 1_000_500 against a
            // local 1_000_000 stores 500, which serverNow then adds.
            if (response.has("serverTime")) edit.putLong("server_offset", response.getLong("serverTime") - System.currentTimeMillis())
            if (response.has("workspaceSlug")) edit.putString("workspace_slug", response.getString("workspaceSlug"))
            // Preferences are committed before the assistance block, so the config is already on
            // disk if the assistance store throws.
            edit.commit()
            response.optJSONObject("assistance")?.let { assistance ->
                AssistanceStore(context).use {
                    it.ensureIdentity(generation)
                    // A reply without sequence passes null. The store is closed by use when the
                    // block ends.
                    it.reconcile(generation, assistance.optString("level"), if (assistance.has("sequence")) assistance.getLong("sequence") else null)
                }
            }
        }
    }
}
