/*
 * Main screen of the tracker. It builds its whole view tree in code and polls stored preferences,
 * the tracking service flag and health data once a second to refresh the labels. It also takes the
 * user through pairing, consent and a step-by-step permission setup before it starts the tracking
 * foreground service. Network calls for config fetching and pairing run one at a time on a single
 * worker thread and post their results back with runOnUiThread. The permission flow lives in
 * `setup`: continueSetup shows one prompt for the step the flow picks, the prompt's action marks
 * that step as awaited, and the permission or activity result callback routes to setupReturned,
 * which hands control back to continueSetup. The flow state, startAfterPair and
 * batteryExemptionPending are saved in onSaveInstanceState and restored in onCreate, so a setup
 * survives the activity being recreated.
 */
package com.telmerel.dctrack

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.util.Base64
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import java.net.URI
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.Executors

/**
 * All work happens on the main thread except the bodies passed to `worker`, and those touch views
 * only through runOnUiThread.
 */
class MainActivity : Activity() {
    private lateinit var config: ConfigStore
    private lateinit var points: PointStore
    private lateinit var brand: BrandTheme
    private lateinit var callsign: TextView
    private lateinit var status: TextView
    private lateinit var speed: TextView
    private lateinit var toggle: Button
    private lateinit var assistanceState: TextView
    private lateinit var assistanceDelivery: TextView
    /**
     * True while startTracking's config fetch is in flight. It disables the toggle, switches its
     * text to "connecting", and makes beginStart return early.
     */
    private var busy = false
    /**
     * Set when pairing was opened from the start button. A successful pairing reads and clears it,
     * then calls beginStart again. Cancelling the dialog clears it.
     */
    private var startAfterPair = false
    /**
     * Null when no permission flow is running. It is replaced by a fresh PermissionSetup in
     * beginStart and permissions(), and set back to null when the flow finishes or is abandoned.
     */
    private var setup: PermissionSetup? = null
    /**
     * True only while the battery-optimisation exemption screen is open. setupReturned reads it to
     * decide whether a remaining background restriction needs the follow-up prompt.
     */
    private var batteryExemptionPending = false
    /**
     * The setup prompt currently shown, if any. continueSetup will not open another while this one
     * is showing, and onDestroy dismisses it.
     */
    private var setupDialog: AlertDialog? = null
    /**
     * The brand preference string joined with the theme name, as they were when the views were
     * last built. renderState compares it with the current values to detect a change.
     */
    private var renderedBrand = ""
    private lateinit var queue: TextView
    private lateinit var sent: TextView
    private lateinit var lastFix: TextView
    private lateinit var lastContact: TextView
    /**
     * Keyed by the level strings that AssistanceController snapshots report. LinkedHashMap keeps
     * the off, assistance, emergency order the buttons were added in.
     */
    private val assistanceButtons = LinkedHashMap<String, Button>()
    /**
     * A single thread, so config fetches and pairing requests never overlap and run in submission
     * order. It is shut down in onDestroy.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Reposts itself every 1000 ms. onResume starts it and onPause removes it, so polling happens
     * only while the screen is in the foreground.
     */
    private val refresh = object : Runnable {
        override fun run() { renderState(); handler.postDelayed(this, 1000) }
    }

    /**
     * Wraps the base context before any resources are read, so strings and the configuration come
     * from the language chosen in AppLanguage.
     */
    override fun attachBaseContext(newBase: Context) =
        super.attachBaseContext(AppLanguage.wrap(newBase))

    /**
     * Order matters here. The theme has to be chosen from stored config before super.onCreate, the
     * views are built next, and saved setup state is restored last.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        config = ConfigStore(this)
        AppLanguage.initialize(this)
        // Resolved only to pick the window theme. buildUi resolves the brand again for the views
        // themselves.
        val preview = BrandTheme.resolve(
            config.theme,
            resources.configuration,
            config.brand,
        )
        // setTheme must run before super.onCreate so the window decor picks up the theme.
        setTheme(
            if (preview.background == android.graphics.Color.parseColor("#F4F5F3")) {
                R.style.AppThemeLight
            } else {
                R.style.AppTheme
            }
        )
        super.onCreate(savedInstanceState)
        points = PointStore(this)
        buildUi()
        // Null on a fresh launch, so nothing is restored. After recreation the flags are read back
        // under the keys written by onSaveInstanceState.
        savedInstanceState?.let {
            startAfterPair = it.getBoolean("start_after_pair")
            batteryExemptionPending = it.getBoolean("battery_exemption_pending")
            // The setup keys are written only when a flow was active, so this flag alone decides
            // whether a PermissionSetup is rebuilt.
            if (it.getBoolean("setup_active")) {
                // Stored step names that match no PermissionStep are dropped by runCatching
                // instead of throwing. A missing "setup_waiting" restores with no awaited step.
                setup = PermissionSetup(
                    startAfter = it.getBoolean("setup_start_after"),
                    skipped = it
                        .getStringArrayList("setup_attempted")
                        .orEmpty()
                        .mapNotNull { name ->
                            runCatching { PermissionStep.valueOf(name) }.getOrNull()
                        }
                        .toSet(),
                    waiting = it.getString("setup_waiting")
                        ?.let { name ->
                            runCatching { PermissionStep.valueOf(name) }.getOrNull()
                        },
                )
            }
        }
    }

    /**
     * Rebuilds the entire content view and reassigns every lateinit view field. It runs from
     * onCreate and again from renderState whenever the brand or theme changes, so nothing may keep
     * references to the old views.
     */
    private fun buildUi() {
        // Records the brand and theme the new views are built for. Written first, so the
        // renderState call at the end of this method does not trigger another rebuild.
        renderedBrand = config.prefs.getString("brand", "").orEmpty() + config.theme
        val identity = config.brand
        // Must be assigned before any label or button is created, because those helpers read brand
        // colours.
        brand = BrandTheme.resolve(config.theme, resources.configuration, config.brand)
        window.statusBarColor = brand.background
        window.navigationBarColor = brand.background
        // The Light theme, and the System theme when it resolves to the #F4F5F3 background, set
        // both light-bar flags. Every other case writes 0, which clears them.
        window.decorView.systemUiVisibility = when (config.theme) {
            "Light" -> android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or
                android.view.View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
            "System" -> if (brand.background == android.graphics.Color.parseColor("#F4F5F3")) {
                android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or
                    android.view.View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
            } else 0
            else -> 0
        }
        val scroll = ScrollView(this).apply {
            setBackgroundColor(brand.background)
            isFillViewport = true
        }
        val root = column(24).apply { gravity = android.view.Gravity.CENTER_HORIZONTAL }
        // Adds the system bar heights to the 24 dp padding so the content clears the status and
        // navigation bars. For example, a 63 px top bar at density 2.625 gives 63 + 63 = 126 px of
        // top padding. API 30+ reads WindowInsets.Type.systemBars; older releases use the
        // systemWindowInset values. The insets are returned unconsumed.
        root.setOnApplyWindowInsetsListener { view, insets ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val bars = insets.getInsets(android.view.WindowInsets.Type.systemBars())
                view.setPadding(dp(24), dp(24) + bars.top, dp(24), dp(24) + bars.bottom)
            } else {
                view.setPadding(
                    dp(24),
                    dp(24) + insets.systemWindowInsetTop,
                    dp(24),
                    dp(24) + insets.systemWindowInsetBottom,
                )
            }
            insets
        }
        scroll.addView(root)
        setContentView(scroll)

        root.addView(
            LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = android.view.Gravity.CENTER_VERTICAL
                val logo = ImageView(this@MainActivity).apply {
                    contentDescription = identity.company
                    scaleType = ImageView.ScaleType.FIT_CENTER
                }
                var logoLoaded = false
                // Only a base64 PNG data URL is decoded here; the payload is everything after the
                // first comma.
                if (identity.logoUrl.startsWith("data:image/png;base64,")) {
                    try {
                        val bytes = Base64.decode(
                            identity.logoUrl.substringAfter(','),
                            Base64.NO_WRAP,
                        )
                        // A bounds-only decode reads the size without allocating pixels. An image
                        // is used only if both sides are between 1 and 1024, so a 2048×512 logo or
                        // an unreadable one (size 0) falls back to the letter badge.
                        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
                        if (options.outWidth in 1..1024 && options.outHeight in 1..1024) {
                            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.let {
                                logo.setImageBitmap(it)
                                logoLoaded = true
                            }
                        }
                    } catch (_: Exception) {}
                }
                // This exact path uses the bundled drawable. Because it is checked after the data
                // URL, it wins whenever it matches.
                if (identity.logoUrl == "/DCtrack/brand/dc-icon-orange.svg") {
                    logo.setImageResource(R.drawable.dc_logo)
                    logoLoaded = true
                }
                // Without a logo, the first character of the brand name is drawn on an
                // accent-coloured rounded square of the same 46 dp size.
                if (logoLoaded) {
                    addView(logo, LinearLayout.LayoutParams(dp(46), dp(46)))
                } else {
                    addView(
                        label(identity.name.take(1), 28, true).apply {
                            gravity = android.view.Gravity.CENTER
                            background = rounded(brand.accent)
                            // Accent luminance above 0.179 switches to the #17110C text colour;
                            // otherwise the text is white. The toggle and the selected assistance
                            // button use the same rule.
                            setTextColor(
                                if (
                                    android.graphics.Color.luminance(brand.accent) > 0.179
                                ) android.graphics.Color.parseColor("#17110C")
                                else android.graphics.Color.WHITE
                            )
                        },
                        LinearLayout.LayoutParams(dp(46), dp(46)),
                    )
                }
                addView(
                    column(0).apply {
                        setPadding(dp(14), 0, 0, 0)
                        addView(label(identity.name, 24, true))
                        addView(
                            label(identity.company, 10).apply {
                                setTextColor(brand.muted)
                                letterSpacing = 0.1f
                            }
                        )
                    },
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f),
                )
                addView(
                    button(getString(R.string.settings)) { settings() },
                    LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        dp(46),
                    ),
                )
            },
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ),
        )

        root.addView(column(24).apply {
            background = rounded(brand.surface)
            gravity = android.view.Gravity.CENTER_HORIZONTAL
            // A blank callsign shows the "not paired" text here and in every renderState pass.
            callsign = label(config.callsign.ifBlank { getString(R.string.not_paired) }, 38, true)
                .apply { gravity = android.view.Gravity.CENTER }
            status = label(getString(R.string.off), 16).apply {
                gravity = android.view.Gravity.CENTER
                setPadding(0, dp(12), 0, dp(32))
            }
            speed = label("—", 50, true).apply { gravity = android.view.Gravity.CENTER }
            addView(callsign, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            addView(status, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            addView(speed, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            addView(label(getString(R.string.speed_unit), 14).apply {
                setTextColor(brand.muted)
                gravity = android.view.Gravity.CENTER
            })
            // When the service is running, this stops tracking directly. It clears the enabled
            // flag, stops the service and writes the OFF status at once, so the next render shows
            // "off" without waiting for the service. Otherwise it goes through the pairing,
            // consent and permission gates in beginStart.
            toggle = button(getString(R.string.start_tracking)) {
                if (TrackingService.running) {
                    config.enabled = false
                    stopService(Intent(this@MainActivity, TrackingService::class.java))
                    config.prefs.edit().putString("status", TrackerStatus.OFF.key).apply()
                    renderState()
                } else {
                    beginStart()
                }
            }.apply {
                textSize = 18f
                setTextColor(
                    if (
                        android.graphics.Color.luminance(brand.accent) > 0.179
                    ) android.graphics.Color.parseColor("#17110C")
                    else android.graphics.Color.WHITE
                )
                background = rounded(brand.accent)
            }
            addView(toggle, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(64)).apply { topMargin = dp(36) })
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(36) })

        // Inserted at index 1, between the header row and the tracking card, so the assistance
        // card sits above the tracking controls.
        root.addView(
            column(20).apply {
                background = rounded(brand.surface)
                addView(label(getString(R.string.assistance_alarm), 18, true))
                assistanceState = label("", 16, true).apply { setPadding(0, dp(12), 0, dp(8)) }
                assistanceDelivery = label("", 13).apply { setTextColor(brand.muted) }
                addView(assistanceState)
                addView(assistanceDelivery)
                addView(
                    LinearLayout(this@MainActivity).apply {
                        orientation = LinearLayout.HORIZONTAL
                        setPadding(0, dp(16), 0, 0)
                        // buildUi can run again after a brand change, so old button references are
                        // dropped before the new ones are stored.
                        assistanceButtons.clear()
                        listOf(
                            "off" to R.string.off,
                            "assistance" to R.string.assistance_short,
                            "emergency" to R.string.assistance_emergency_short,
                        ).forEach { (level, labelRes) ->
                            addView(
                                button(getString(labelRes)) {
                                    // The button does not change the level itself.
                                    // AssistanceActivity receives the requested level, and this
                                    // screen only mirrors whatever later snapshots report.
                                    startActivity(
                                        Intent(
                                            this@MainActivity,
                                            AssistanceActivity::class.java,
                                        ).putExtra(AssistanceActivity.EXTRA_LEVEL, level)
                                    )
                                }.apply {
                                    minWidth = 0
                                    setPadding(dp(4), 0, dp(4), 0)
                                    assistanceButtons[level] = this
                                },
                                LinearLayout.LayoutParams(0, dp(56), 1f).apply {
                                    marginEnd = dp(4)
                                },
                            )
                        }
                    }
                )
            },
            1,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(16) },
        )

        // Statistics card. The labels start empty and renderState fills them in.
        root.addView(column(20).apply {
            background = rounded(brand.surface)
            queue = label("", 14)
            sent = label("", 14)
            lastFix = label("", 14).apply { setPadding(0, dp(12), 0, 0); setTextColor(brand.muted) }
            lastContact = label("", 14).apply { setPadding(0, dp(12), 0, 0); setTextColor(brand.muted) }
            addView(queue)
            // The last-sent label gets its padding and muted colour when added. The last-fix and
            // last-contact labels get theirs when created.
            addView(sent.apply { setPadding(0, dp(12), 0, 0); setTextColor(brand.muted) })
            addView(lastFix)
            addView(lastContact)
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(16) })
        renderState()
    }

    /**
     * Runs every second while resumed, and after any action that changes state. It reads
     * everything fresh from config, prefs, the service flag and TrackerHealth instead of caching.
     */
    private fun renderState() {
        // Returns before the first buildUi has assigned the views.
        if (!::callsign.isInitialized) return
        // The brand preference or theme changed since the last build, so the views are rebuilt. It
        // returns because buildUi ends by calling renderState itself.
        if (renderedBrand != config.prefs.getString("brand", "").orEmpty() + config.theme) {
            buildUi()
            return
        }
        callsign.text = config.callsign.ifBlank { getString(R.string.not_paired) }
        val running = TrackingService.running
        val storedStatus = TrackerStatus.fromStored(config.prefs.getString("status", null))
        val health = TrackerHealth.snapshot(this, config)
        // The label is chosen in a fixed order. When stopped, the stored status is shown. When
        // running, the STORAGE_FULL, DISABLED and CHECK_TOKEN statuses still take precedence;
        // otherwise live health decides, checked as offline, then GPS off, then missing
        // permission, then no fresh fix, then online. For example, running and online with gps
        // "gps_off" gives health_online_gps_off.
        val healthLabel = if (!running) {
            storedStatus.resource
        } else if (storedStatus in setOf(
                TrackerStatus.STORAGE_FULL,
                TrackerStatus.DISABLED,
                TrackerStatus.CHECK_TOKEN,
            )
        ) {
            storedStatus.resource
        } else when {
            !health.online -> R.string.health_offline
            health.gps == "gps_off" -> R.string.health_online_gps_off
            health.gps == "location_permission" -> {
                R.string.health_online_permission
            }
            !health.freshFix -> R.string.health_online_no_gps
            else -> R.string.health_online
        }
        // While running, the text gets a dot prefix, and " · limited" is appended whenever any
        // permission step is not ready. That is looser than canTrack, which only gates starting.
        status.text = if (running) {
            "● ${getString(healthLabel)}" +
                if (!permissionState().ready) " · ${getString(R.string.limited)}" else ""
        } else {
            getString(healthLabel)
        }
        status.setTextColor(if (running && health.online) brand.good else brand.muted)
        // Speed shows only while running with a fresh fix. It is formatted with no decimals in the
        // configured locale, so a stored 12.6 reads "13". A missing value reads 0, and every other
        // case shows a dash.
        speed.text =
            if (
                running && health.freshFix
            ) "%.0f".format(
                config.language.locale,
                config.prefs.getFloat("speed", 0f),
            ) else "—"
        // Running takes priority over busy, so a stop label appears even if a fetch is still
        // marked busy.
        toggle.text = getString(
            if (running) R.string.stop_tracking
            else if (busy) R.string.connecting else R.string.start_tracking
        )
        toggle.isEnabled = !busy
        val expiredPoints = config.prefs.getInt("expired_points", 0)
        // The variant with an expired-point count is used only when that stored counter is above
        // zero.
        queue.text = if (expiredPoints > 0) {
            getString(R.string.saved_points_expired, points.count(), expiredPoints)
        } else {
            getString(R.string.saved_points, points.count())
        }
        val lastSent = config.prefs.getLong("last_sent", 0L)
        // A last_sent of 0 means nothing has been sent yet and shows a dash.
        val sentTime = if (lastSent == 0L) "—" else
            SimpleDateFormat("HH:mm:ss", config.language.locale).format(Date(lastSent))
        sent.text = getString(R.string.last_sent, sentTime)
        lastFix.text = getString(
            R.string.health_last_fix,
            TrackerHealth.age(this, health.lastFixAt),
        )
        lastContact.text = getString(
            R.string.health_last_contact,
            TrackerHealth.age(this, health.lastContactAt),
        )
        renderAssistance()
    }

    /**
     * Reflects the current assistance level and delivery state on the card, and enables the level
     * buttons only for a paired device that is not admin-disabled.
     */
    private fun renderAssistance() {
        if (!::assistanceState.isInitialized) return
        // If reading the snapshot throws, only the delivery line changes to the save-error text.
        // The level text and buttons keep their previous look.
        val snapshot = try {
            AssistanceController.snapshot(this)
        } catch (_: Exception) {
            assistanceDelivery.setText(R.string.assistance_unable_save)
            return
        }
        // Any level other than the two named ones, including "off", is drawn as the no-assistance
        // state in the good colour.
        val color = when (snapshot.level) {
            "emergency" -> android.graphics.Color.parseColor("#D84848")
            "assistance" -> android.graphics.Color.parseColor("#C58216")
            else -> brand.good
        }
        assistanceState.setText(
            when (snapshot.level) {
                "emergency" -> R.string.assistance_emergency
                "assistance" -> R.string.assistance_required
                else -> R.string.assistance_none
            }
        )
        assistanceState.setTextColor(color)
        // Priority order: queued items with an "auth" error show the re-pair message, other queued
        // items show the count, then the last send time, then "not sent".
        assistanceDelivery.text = when {
            snapshot.pendingCount > 0 && snapshot.error == "auth" ->
                getString(R.string.assistance_pair_queued, snapshot.pendingCount)
            snapshot.pendingCount > 0 ->
                getString(R.string.assistance_queue_count, snapshot.pendingCount)
            snapshot.lastSentAt > 0 -> getString(
                R.string.assistance_sent,
                SimpleDateFormat("HH:mm:ss", config.language.locale)
                    .format(Date(snapshot.lastSentAt)),
            )
            else -> getString(R.string.assistance_not_sent)
        }

        // Buttons are enabled only with a non-blank token and no admin-disabled flag. Otherwise
        // they stay visible but are dimmed to 0.45 alpha.
        val paired = config.token.isNotBlank() &&
            !config.prefs.getBoolean("admin_disabled", false)
        assistanceButtons.forEach { (level, view) ->
            val selected = level == snapshot.level
            view.isSelected = selected
            view.isEnabled = paired
            view.alpha = if (paired) 1f else 0.45f
            // The selected level is filled with its level colour. The others use the page
            // background so they read as unselected.
            view.background = rounded(if (selected) color else brand.background)
            view.setTextColor(
                if (selected) {
                    if (
                        android.graphics.Color.luminance(color) > 0.179
                    ) android.graphics.Color.parseColor("#17110C")
                    else android.graphics.Color.WHITE
                } else brand.text
            )
            // stateDescription exists only from API 30. Earlier releases rely on isSelected alone.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                view.stateDescription = if (selected) {
                    getString(R.string.assistance_selected)
                } else null
            }
        }
    }

    /**
     * Gates run in a fixed order: no re-entry while busy or while a flow is active, then pairing,
     * then consent, then the permission flow. Each gate that needs user input returns and calls
     * beginStart again once it is satisfied.
     */
    private fun beginStart() {
        if (busy || setup?.active == true) return
        // No token: pair(true) opens pairing and, on success, calls beginStart again through
        // startAfterPair.
        if (config.token.isBlank()) {
            pair(true)
            return
        }
        // Both the consent field and the "restart_consent" preference must be set. Agreeing sets
        // both and re-enters beginStart, which then passes this check.
        if (!config.consent || !config.prefs.getBoolean("restart_consent", false)) {
            AlertDialog.Builder(this)
                .setTitle(getString(R.string.enable_tracking))
                .setMessage(R.string.consent)
                .setNegativeButton(getString(R.string.cancel), null)
                .setPositiveButton(getString(R.string.agree)) { _, _ ->
                    config.consent = true
                    config.prefs.edit().putBoolean("restart_consent", true).apply()
                    beginStart()
                }
                .show()
            return
        }
        if (config.prefs.getBoolean("restart_consent", false)) {
            // startAfter is true, so a finished flow starts tracking. Optional steps the user has
            // already been asked about are pre-marked as attempted, so they are not prompted
            // again.
            setup = PermissionSetup(
                true,
                PermissionStep.entries
                    .filter {
                        it.optional && config.prefs.getBoolean(askedKey(it), false)
                    }
                    .toSet(),
            )
            continueSetup()
        }
    }

    /**
     * Checks canTrack and both consent flags again, because the flow's end and the user may reach
     * here after state has changed.
     */
    private fun startTracking() {
        if (!permissionState().canTrack || !config.consent ||
            !config.prefs.getBoolean("restart_consent", false)
        ) return
        // Marked busy and rendered before the worker runs, so the toggle turns disabled and shows
        // "connecting" immediately.
        busy = true
        renderState()
        worker.execute {
            // Starts from the stored admin-disabled flag, so a failed fetch keeps the last known
            // value.
            var disabled = config.prefs.getBoolean("admin_disabled", false)
            var needsPairing = false
            try {
                val identity = AssistancePolicy.identity(config.server, config.token)
                val response = TrackerApi(
                    config.server,
                    config.token,
                ) { server, token -> TrackerHealth.header(this, server, token) }
                    .config(config.brandVersion)
                // A device object without an "enabled" field counts as enabled. A missing "device"
                // object throws and lands in the generic catch.
                disabled = !response
                    .getJSONObject("device")
                    .optBoolean("enabled", true)
                config.applyConfig(response, identity)
                config.prefs.edit().putBoolean("admin_disabled", disabled).apply()
            } catch (error: ApiException) {
                // Only 401 and 403 block the start and ask for pairing. Other HTTP errors and
                // network failures fall through and start the service with the previously stored
                // config, unless it was already marked disabled.
                needsPairing = error.status == 401 || error.status == 403
            } catch (_: Exception) {}
            runOnUiThread {
                busy = false
                when {
                    needsPairing -> toast(getString(R.string.pair_again))
                    disabled -> toast(getString(R.string.disabled_by_admin))
                    else -> {
                        // enabled is set before the service is started and rolled back if
                        // startForegroundService throws.
                        config.enabled = true
                        try {
                            startForegroundService(Intent(this, TrackingService::class.java))
                        } catch (_: Exception) {
                            config.enabled = false
                            toast(getString(R.string.unable_start))
                        }
                    }
                }
                renderState()
            }
        }
    }

    /**
     * Settings menu. The position of each item in `items` is the `which` value handled below, so
     * the two must stay in the same order.
     */
    private fun settings() {
        val themes = arrayOf("System", "Light", "Dark", "Tac")
        val labels = arrayOf(
            getString(R.string.theme_system),
            getString(R.string.theme_light),
            getString(R.string.theme_dark),
            getString(R.string.theme_tac),
        )
        // An unrecognised stored theme gives index -1, which is coerced to 0 and shown as System.
        val selected = themes.indexOf(config.theme).coerceAtLeast(0)
        val items = arrayOf<CharSequence>(
            getString(R.string.pair_device),
            getString(R.string.theme_setting, labels[selected]),
            getString(
                R.string.language_setting,
                getString(config.language.labelResource),
            ),
            getString(R.string.permissions),
            getString(R.string.clear_saved),
            getString(R.string.admin_login),
            getString(R.string.widget_add),
        )
        val version = packageManager.getPackageInfo(packageName, 0).versionName.orEmpty()
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.settings_version, version))
            .setItems(items) { _, which ->
                when (which) {
                    // Re-pairing and clearing saved points are refused while the service runs.
                    0 -> if (TrackingService.running) {
                        toast(getString(R.string.stop_first))
                    } else pair()
                    1 -> AlertDialog.Builder(this)
                        .setTitle(R.string.theme)
                        .setSingleChoiceItems(labels, selected) { dialog, choice ->
                            config.theme = themes[choice]
                            dialog.dismiss()
                            recreate()
                        }
                        .show()
                    2 -> {
                        val languages = LanguageChoice.entries.toTypedArray()
                        val languageLabels = languages
                            .map { getString(it.labelResource) }
                            .toTypedArray<CharSequence>()
                        AlertDialog.Builder(this)
                            .setTitle(R.string.language)
                            .setSingleChoiceItems(
                                languageLabels,
                                languages.indexOf(config.language),
                            ) { dialog, choice ->
                                dialog.dismiss()
                                // The language is always saved, but recreate is called only when
                                // it actually changed and only below API 33. On 33 and later this
                                // code does not recreate the activity.
                                val changed = config.language != languages[choice]
                                config.language = languages[choice]
                                if (changed && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) recreate()
                            }
                            .show()
                    }
                    3 -> permissions()
                    4 -> if (TrackingService.running) toast(getString(R.string.stop_first)) else {
                        AlertDialog.Builder(this)
                            .setTitle(getString(R.string.clear_saved_confirm, points.count()))
                            .setNegativeButton(R.string.cancel, null)
                            .setPositiveButton(R.string.clear) { _, _ ->
                                points.clear()
                                // After clearing points, the upload job is scheduled again so it
                                // sees the now-empty store.
                                UploadJobService.schedule(this)
                                renderState()
                            }
                            .show()
                    }
                    5 -> startActivity(Intent(this, AdminActivity::class.java))
                    // requestPin returns false when pinning is not possible, and a toast explains
                    // it.
                    6 -> if (!TrackerWidget.requestPin(this)) {
                        toast(getString(R.string.widget_add_unavailable))
                    }
                }
            }.show()
    }

    /**
     * Pairing dialog. It validates input locally, sends the request on the worker, stores the
     * result, and resumes a pending start on success.
     */
    private fun pair(start: Boolean = false) {
        startAfterPair = start
        // Pairing is refused while any saved points remain, so points recorded under the current
        // pairing are never sent with a new one.
        if (points.count() > 0) {
            toast(getString(R.string.clear_before_pairing))
            return
        }
        val form = column(18)
        val server = EditText(this).apply { hint = getString(R.string.server_url); setText(config.server); inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_URI }
        val code = EditText(this).apply {
            hint = getString(R.string.pairing_code)
            inputType = android.text.InputType.TYPE_CLASS_TEXT or
                android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            isSingleLine = true
            // A null transformation shows the pairing code as plain text while it is typed.
            transformationMethod = null
        }
        form.addView(server)
        form.addView(code)
        val dialog = AlertDialog.Builder(this)
            .setTitle(getString(R.string.pair_device))
            .setView(form)
            .setNegativeButton(getString(R.string.cancel)) { _, _ -> startAfterPair = false }
            .setPositiveButton(getString(R.string.pair), null)
            .create()
        dialog.setOnCancelListener { startAfterPair = false }
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val address = server.text.toString().trim().trimEnd('/')
                val input = code.text.toString().trim()
                // A legacy token is used directly as the device token. Any other input must pass
                // PairingInput.isCode and is exchanged for a token.
                val legacy = PairingInput.isLegacyToken(input)
                // Accepted only with the https scheme, a non-blank host, and no user info, query
                // or fragment. A string that fails to parse is rejected the same way.
                val trusted = try {
                    URI(address).run {
                        scheme == "https" && !host.isNullOrBlank() &&
                            userInfo == null && query == null && fragment == null
                    }
                } catch (_: Exception) { false }
                if (!trusted) {
                    server.error = getString(R.string.https_url_required)
                    return@setOnClickListener
                }
                if (!legacy && !PairingInput.isCode(input)) {
                    code.error = getString(R.string.code_required)
                    return@setOnClickListener
                }
                // Disabled while the request runs so the code cannot be submitted twice. It is
                // re-enabled only on failure.
                val button = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                button.isEnabled = false
                worker.execute {
                    var codeUsed = false
                    try {
                        // A legacy token is checked by fetching config with it. A code is
                        // normalised and sent to the pair endpoint, whose response carries the new
                        // token.
                        val result = if (legacy) {
                            TrackerApi(address, input).config()
                        } else {
                            TrackerApi(address).pair(PairingInput.normalizeCode(input))
                        }
                        // Set only after the network call returns. If a code was accepted but
                        // savePairing then throws, the error says the pairing could not be saved
                        // instead of calling the code invalid.
                        codeUsed = !legacy
                        val token = if (legacy) input else result.getString("token")
                        config.savePairing(address, token, result)
                        TrackerWidget.refresh(this)
                        runOnUiThread {
                            dialog.dismiss()
                            renderState()
                            toast(getString(R.string.paired))
                            // Read and cleared before beginStart, so a later pairing opened from
                            // settings does not inherit the start request.
                            val resume = startAfterPair
                            startAfterPair = false
                            if (resume) beginStart()
                        }
                    } catch (error: Exception) {
                        // HTTP status mapping: 400, 401 and 410 mean an invalid code, 403 access
                        // denied, 404 a wrong server URL, 429 wait, and 5xx server unavailable.
                        // Anything else, including non-HTTP errors, is reported as unable to
                        // connect.
                        val message = when {
                            codeUsed -> getString(R.string.unable_save_pairing)
                            error is ApiException &&
                                error.status in listOf(400, 401, 410) ->
                                getString(R.string.invalid_code)
                            error is ApiException && error.status == 403 ->
                                getString(R.string.access_denied)
                            error is ApiException && error.status == 404 ->
                                getString(R.string.check_server_url)
                            error is ApiException && error.status == 429 ->
                                getString(R.string.wait_retry)
                            error is ApiException && error.status in 500..599 ->
                                getString(R.string.server_unavailable)
                            else -> getString(R.string.unable_connect)
                        }
                        runOnUiThread {
                            button.isEnabled = true
                            code.error = message
                        }
                    }
                }
            }
        }
        dialog.show()
    }

    private fun granted(permission: String) =
        checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    /**
     * Preference key for a step's "already asked" flag, e.g. NOTIFICATIONS gives
     * "setup_asked_notifications". It is written when a step is requested, opened in settings, or
     * skipped while optional.
     */
    private fun askedKey(step: PermissionStep) =
        "setup_asked_${step.name.lowercase()}"

    /**
     * True only when the "tracking" channel exists with importance NONE. A channel that does not
     * exist yet counts as not blocked.
     */
    private fun notificationChannelBlocked(): Boolean {
        val manager = getSystemService(NotificationManager::class.java)
        return manager.getNotificationChannel("tracking")?.importance ==
            NotificationManager.IMPORTANCE_NONE
    }

    private fun backgroundRestricted(): Boolean =
        getSystemService(ActivityManager::class.java).isBackgroundRestricted

    private fun ignoresBatteryOptimizations(): Boolean =
        getSystemService(PowerManager::class.java)
            .isIgnoringBatteryOptimizations(packageName)

    /**
     * Builds the snapshot every readiness check uses. Notifications need the runtime permission on
     * API 33+, app-level notifications on, and the channel not blocked. Battery needs an
     * optimisation exemption with no background restriction. Location services need location
     * enabled plus the GPS provider; a provider lookup that throws counts as off.
     */
    private fun permissionState(): PermissionState {
        val notifications = getSystemService(NotificationManager::class.java)
        val locations = getSystemService(LocationManager::class.java)
        return PermissionState(
            Build.VERSION.SDK_INT,
            granted(Manifest.permission.ACCESS_FINE_LOCATION),
            (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                granted(Manifest.permission.POST_NOTIFICATIONS)) &&
                notifications.areNotificationsEnabled() &&
                !notificationChannelBlocked(),
            granted(Manifest.permission.ACCESS_BACKGROUND_LOCATION),
            ignoresBatteryOptimizations() && !backgroundRestricted(),
            locations.isLocationEnabled &&
                runCatching { locations.isProviderEnabled(LocationManager.GPS_PROVIDER) }.getOrDefault(false),
        )
    }

    /**
     * Shows which steps are missing and offers a setup flow that does not start tracking when it
     * finishes.
     */
    private fun permissions() {
        // Not available while a flow is already running.
        if (setup?.active == true) return
        val state = permissionState()
        val labels = mapOf(
            PermissionStep.PRECISE_LOCATION to getString(R.string.precise_location),
            PermissionStep.NOTIFICATIONS to getString(R.string.notifications),
            PermissionStep.BACKGROUND_LOCATION to getString(R.string.background_location),
            PermissionStep.BATTERY to getString(R.string.battery),
            PermissionStep.GPS to getString(R.string.location_services),
        )
        val missing = if (state.ready) {
            getString(R.string.ready)
        } else {
            // Lists every step whose state is not granted, one per line. Battery is labelled
            // "restricted" instead of "off" when the app is background-restricted.
            PermissionStep.entries.filterNot(state::granted).joinToString("\n") {
                "${labels[it]} · ${getString(
                    if (it == PermissionStep.BATTERY && backgroundRestricted()) {
                        R.string.restricted
                    } else R.string.off
                )}"
            }
        }
        val dialog = AlertDialog.Builder(this)
            .setTitle(getString(R.string.permissions))
            .setMessage(missing)
            .setNegativeButton(getString(R.string.close), null)
        if (!state.ready) dialog.setPositiveButton(getString(R.string.set_up)) {
            // startAfter is false and nothing is pre-attempted, so optional steps skipped earlier
            // are offered again here.
            _, _ -> setup = PermissionSetup(false); continueSetup()
        }
        dialog.show()
    }

    /**
     * Advances the permission flow by one step: it either shows that step's prompt or finishes the
     * flow.
     */
    private fun continueSetup() {
        val flow = setup ?: return
        // Does nothing while a permission or settings result is still awaited. setupReturned calls
        // back here afterwards.
        if (!flow.active || flow.waiting != null) return
        // A prompt already on screen blocks a second one, so repeated posts from onResume and
        // skips never stack dialogs.
        setupDialog?.takeIf { it.isShowing }?.let { return }
        val state = permissionState()
        when (val step = flow.next(state)) {
            // No step is left. With startAfter and canTrack, tracking starts. Otherwise a toast
            // reports whether everything is ready or some permissions remain off.
            null -> {
                setup = null
                if (flow.startAfter && state.canTrack) startTracking()
                else toast(
                    getString(if (state.ready) R.string.ready else R.string.permissions_off)
                )
            }
            PermissionStep.PRECISE_LOCATION -> {
                // Asked before with no rationale allowed means the system dialog will no longer
                // appear, so the user is sent to app details instead.
                val preciseDenied = config.prefs.getBoolean(askedKey(step), false) &&
                    !shouldShowRequestPermissionRationale(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                    )
                if (preciseDenied) {
                    setupPrompt(
                        step,
                        getString(R.string.precise_location),
                        getString(R.string.precise_settings_message),
                        getString(R.string.open_settings),
                    ) {
                        launchSettings(
                            step,
                            Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:$packageName"),
                            )
                        )
                    }
                } else {
                    setupPrompt(
                        step,
                        getString(R.string.precise_location),
                        getString(R.string.precise_message),
                        getString(R.string.continue_action),
                    ) {
                        // Coarse location is requested together with fine location.
                        requestSetupPermission(
                            step,
                            arrayOf(
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION,
                            )
                        )
                    }
                }
            }
            PermissionStep.NOTIFICATIONS -> setupPrompt(
                step,
                getString(R.string.notifications),
                getString(R.string.notifications_message),
                getString(R.string.continue_action),
            ) {
                // Uses the runtime request on API 33+ when the permission is not granted and it
                // was either never asked or a rationale is still allowed. Every other case goes to
                // settings: the channel page when only the tracking channel is blocked, otherwise
                // the app notification page.
                if (
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    !granted(Manifest.permission.POST_NOTIFICATIONS) &&
                        (
                            !config.prefs.getBoolean(askedKey(step), false) ||
                                shouldShowRequestPermissionRationale(
                                    Manifest.permission.POST_NOTIFICATIONS,
                                )
                            )
                ) {
                    requestSetupPermission(
                        step,
                        arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                    )
                } else launchSettings(
                    step,
                    if (
                        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                            granted(Manifest.permission.POST_NOTIFICATIONS)
                    ) {
                        if (notificationChannelBlocked()) {
                            Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                                .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
                                .putExtra(Settings.EXTRA_CHANNEL_ID, "tracking")
                        } else {
                            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
                        }
                    } else {
                        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
                    }
                )
            }
            PermissionStep.BACKGROUND_LOCATION -> {
                // On API 30+ the system supplies the wording of its "allow all the time" option.
                // Older releases use the app's own string.
                val optionLabel = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    packageManager.backgroundPermissionOptionLabel
                } else {
                    getString(R.string.allow_all_time)
                }
                setupPrompt(
                    step,
                    getString(R.string.background_location),
                    getString(R.string.background_message, optionLabel),
                    getString(R.string.continue_action),
                ) {
                    // Same rule as precise location: after an earlier ask with no rationale
                    // allowed, only app details can grant it.
                    if (
                        config.prefs.getBoolean(askedKey(step), false) &&
                        !shouldShowRequestPermissionRationale(
                            Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                        )
                    ) {
                        launchSettings(
                            step,
                            Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:$packageName"),
                            ),
                        )
                    } else {
                        requestSetupPermission(
                            step,
                            arrayOf(
                                Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                            ),
                        )
                    }
                }
            }
            PermissionStep.BATTERY -> {
                // The exemption is held but the app is still background-restricted, so asking for
                // the exemption again would not help. The prompt sends the user to app details
                // instead.
                if (ignoresBatteryOptimizations() && backgroundRestricted()) {
                    batteryRestrictionPrompt()
                } else {
                    setupPrompt(
                        step,
                        getString(R.string.battery),
                        getString(R.string.battery_message, getString(R.string.app_name)),
                        getString(R.string.continue_action),
                    ) {
                        launchSettings(
                            step,
                            Intent(
                                Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                                Uri.parse("package:$packageName"),
                            ),
                        )
                    }
                }
            }
            PermissionStep.GPS -> setupPrompt(
                step,
                getString(R.string.location_services),
                getString(R.string.location_message),
                getString(R.string.continue_action),
            ) { launchSettings(step, Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)) }
        }
    }

    /**
     * Shows the prompt for one step. Skip (for optional steps) or Cancel, and the back button, all
     * route through skipSetupStep. The positive action runs `allow`, which requests or opens
     * settings.
     */
    private fun setupPrompt(
        step: PermissionStep,
        title: String,
        message: String,
        action: String,
        allow: () -> Unit,
    ) {
        setupDialog = AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setNegativeButton(
                getString(if (step.optional) R.string.skip else R.string.cancel),
                { _, _ -> skipSetupStep(step) },
            )
            .setPositiveButton(action) { _, _ -> setupDialog = null; allow() }
            .create()
            .also { dialog ->
                dialog.setOnCancelListener { skipSetupStep(step) }
            }
        setupDialog?.show()
    }

    /**
     * Closes the current prompt's step without a grant. For an optional step it also records that
     * the user was asked, so a later beginStart pre-attempts that step.
     */
    private fun skipSetupStep(step: PermissionStep) {
        setupDialog = null
        if (step.optional) {
            config.prefs.edit().putBoolean(askedKey(step), true).apply()
        }
        setup?.skip(step)
        // A still-active flow is resumed through a post, so continueSetup runs after the current
        // dialog callback returns. A flow that is no longer active is dropped and the screen
        // refreshed.
        if (setup?.active == true) handler.post { continueSetup() } else {
            setup = null
            renderState()
        }
    }

    /**
     * The step is marked as awaited before the request, so onRequestPermissionsResult finds it set
     * and routes to setupReturned. The asked flag lets later rationale checks tell a first request
     * from a permanent denial.
     */
    private fun requestSetupPermission(
        step: PermissionStep,
        permissions: Array<String>,
    ) {
        setup?.await(step)
        config.prefs.edit().putBoolean(askedKey(step), true).apply()
        requestPermissions(permissions, SETUP_PERMISSION_REQUEST)
    }

    private fun launchSettings(step: PermissionStep, intent: Intent) {
        setup?.await(step)
        config.prefs.edit().putBoolean(askedKey(step), true).apply()
        // Set only for the exemption request intent. Every other settings intent clears it.
        batteryExemptionPending =
            intent.action == Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
        try {
            // Launched for a result so onActivityResult, and through it setupReturned, runs when
            // the user comes back.
            @Suppress("DEPRECATION")
            startActivityForResult(intent, SETUP_SETTINGS_REQUEST)
        } catch (_: Exception) {
            batteryExemptionPending = false
            setupDialog = AlertDialog.Builder(this)
                .setTitle(getString(R.string.open_app_settings))
                .setMessage(getString(R.string.direct_control_unavailable))
                .setNegativeButton(
                    getString(if (step.optional) R.string.skip else R.string.cancel),
                    { _, _ -> skipSetupStep(step) },
                )
                .setPositiveButton(getString(R.string.open_settings)) { _, _ ->
                    setupDialog = null
                    // Awaited again because this button may be pressed after the step was reset.
                    setup?.await(step)
                    try {
                        @Suppress("DEPRECATION")
                        startActivityForResult(
                            Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:$packageName"),
                            ),
                            SETUP_SETTINGS_REQUEST,
                        )
                    } catch (_: Exception) {
                        skipSetupStep(step)
                        toast(getString(R.string.settings_unavailable))
                    }
                }
                .create()
                .also { dialog ->
                    dialog.setOnCancelListener { skipSetupStep(step) }
                }
            setupDialog?.show()
        }
    }

    /**
     * Follow-up for a battery exemption that is held while background restriction is still on. It
     * opens app details, where the restriction can be lifted.
     */
    private fun batteryRestrictionPrompt() {
        setupPrompt(
            PermissionStep.BATTERY,
            getString(R.string.battery_restricted),
            getString(
                R.string.battery_unrestricted_message,
                getString(R.string.app_name),
            ),
            getString(R.string.open_settings),
        ) {
            launchSettings(
                PermissionStep.BATTERY,
                Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:$packageName"),
                ),
            )
        }
    }

    /**
     * Runs when a permission dialog or settings screen returns, and only if a step is awaited. It
     * reports the new permission state to the flow and decides what follows.
     */
    private fun setupReturned() {
        val flow = setup ?: return
        val waiting = flow.waiting ?: return
        val state = permissionState()
        // Computed before batteryExemptionPending is cleared. It is true only when returning from
        // the exemption screen with the exemption now held but background restriction still on.
        val mustRestrict = batteryExemptionPending &&
            ignoresBatteryOptimizations() && backgroundRestricted()
        batteryExemptionPending = false
        flow.returned(state)
        // The restriction prompt takes priority over ending or continuing the flow.
        if (mustRestrict) batteryRestrictionPrompt()
        else if (!flow.active) {
            setup = null
            toast(
                getString(
                    if (waiting == PermissionStep.PRECISE_LOCATION) {
                        R.string.precise_required
                    } else R.string.location_required
                )
            )
            renderState()
        } else handler.post { continueSetup() }
    }

    private fun toast(message: String) = Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    /**
     * Converts dp to pixels and truncates, e.g. 18 dp at density 2.625 gives 47 px.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
    private fun column(padding: Int) = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(padding), dp(padding), dp(padding), dp(padding)) }
    /**
     * Uses brand.text, so brand must already be assigned. buildUi sets it before creating any
     * view.
     */
    private fun label(value: String, size: Int, bold: Boolean = false) = TextView(this).apply {
        text = value
        textSize = size.toFloat()
        setTextColor(brand.text)
        if (bold) setTypeface(android.graphics.Typeface.create("sans-serif", android.graphics.Typeface.BOLD))
    }
    /**
     * All cards and buttons share this 18 dp corner radius and get a solid fill.
     */
    private fun rounded(color: Int) = android.graphics.drawable.GradientDrawable().apply { setColor(color); cornerRadius = dp(18).toFloat() }
    /**
     * All-caps is turned off so button labels keep their case. The default surface fill is
     * replaced by callers such as the toggle and the assistance buttons.
     */
    private fun button(value: String, action: () -> Unit) = Button(this).apply {
        text = value
        isAllCaps = false
        setTextColor(brand.text)
        textSize = 13f
        background = rounded(brand.surface)
        setOnClickListener { action() }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the setup request code continues the flow.
        if (requestCode == SETUP_PERMISSION_REQUEST) setupReturned()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only returns from settings screens opened by the setup flow continue it.
        if (requestCode == SETUP_SETTINGS_REQUEST) setupReturned()
    }

    /**
     * Saves the flow only while it is active. A dialog-driven flow and a result-driven flow are
     * told apart by whether waiting is saved.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("start_after_pair", startAfterPair)
        outState.putBoolean("battery_exemption_pending", batteryExemptionPending)
        setup?.takeIf { it.active }?.let {
            outState.putBoolean("setup_active", true)
            outState.putBoolean("setup_start_after", it.startAfter)
            outState.putStringArrayList(
                "setup_attempted",
                ArrayList(it.attempted.map(PermissionStep::name)),
            )
            // With a prompt on screen, waiting is saved as null, so after recreation onResume
            // re-runs continueSetup and shows the prompt again. With no prompt, the awaited step
            // is kept and the returning result resumes the flow.
            outState.putString(
                "setup_waiting",
                if (setupDialog?.isShowing == true) null else it.waiting?.name,
            )
        }
    }

    /**
     * Starts the one-second refresh, asks AssistanceController to send anything queued, and
     * resumes an active flow that is not waiting for a result. For example, this picks the flow up
     * after a restore.
     */
    override fun onResume() { super.onResume(); handler.post(refresh); AssistanceController.requestSend(this); if (setup?.active == true && setup?.waiting == null) handler.post { continueSetup() } }
    override fun onPause() { handler.removeCallbacks(refresh); super.onPause() }
    /**
     * The setup dialog is dismissed and the worker shut down before the point store is closed, so
     * no queued job runs against a closed store.
     */
    override fun onDestroy() { setupDialog?.dismiss(); worker.shutdownNow(); points.close(); super.onDestroy() }

    companion object {
        /**
         * These two request codes let the result callbacks tell a runtime permission result from a
         * return out of a settings screen.
         */
        private const val SETUP_PERMISSION_REQUEST = 20
        private const val SETUP_SETTINGS_REQUEST = 21
    }
}
