/*
 * Shows a one-button confirmation dialog for switching the assistance level to the one passed in
 * EXTRA_LEVEL, and queues that change through AssistanceController. The activity snapshots the
 * current level and identity when first shown and keeps them across recreation through the saved
 * state. On a tap it takes a new snapshot and queues the change only if nothing differs, passing
 * the expected values along. An AssistanceChangedException from the controller ends the dialog
 * silently. A missing pairing token, admin disablement or a failed read ends it with a toast.
 */
package com.telmerel.dctrack

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.Toast

class AssistanceActivity: Activity() {
    private var submitted = false
    private var expectedLevel = "off"
    private var expectedIdentity = ""

    override fun attachBaseContext(newBase: Context) = super.attachBaseContext(AppLanguage.wrap(newBase))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After a submit, a recreated activity closes at once, so the same confirmation can't be
        // offered again.
        if (savedInstanceState?.getBoolean("submitted", false) == true) return finish()
        val target = intent.getStringExtra(EXTRA_LEVEL)
        if (target !in AssistancePolicy.levels) return finish()
        val config = ConfigStore(this)
        if (config.token.isBlank()) return fail(R.string.pair_again)
        if (config.prefs.getBoolean("admin_disabled", false)) return fail(R.string.disabled_by_admin)
        val state = try { AssistanceController.snapshot(this) } catch (_: Exception) { return fail(R.string.assistance_unable_save) }
        // Saved values take priority over the fresh snapshot, so a change made while the activity
        // was being recreated fails the check below and closes the dialog.
        expectedLevel = savedInstanceState?.getString("expected_level") ?: state.level
        expectedIdentity = savedInstanceState?.getString("expected_identity") ?: state.identity
        // The dialog also closes when the target already equals the current level, since there is
        // nothing to confirm.
        if (state.level != expectedLevel || state.identity != expectedIdentity || target == state.level) return finish()
        val colours = BrandTheme.resolve(config.theme, resources.configuration, config.brand)
        // Any level other than emergency or assistance gets the "none" label.
        val message = getString(R.string.assistance_confirm_action, getString(when(target){"emergency"->R.string.assistance_emergency;"assistance"->R.string.assistance_required;else->R.string.assistance_none}), config.callsign)
        setFinishOnTouchOutside(true)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window.setGravity(Gravity.CENTER)
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        window.attributes = window.attributes.apply { dimAmount = .25f; windowAnimations = 0 }
        val action = Button(this).apply {
            text = getString(R.string.assistance_confirm_button)
            contentDescription = message
            isAllCaps = false
            textSize = 16f
            minHeight = dp(56)
            setPadding(dp(16), dp(8), dp(16), dp(8))
            // The text colour depends on whether the accent luminance is above 0.179, so the label
            // stays readable on the button.
            setTextColor(if (Color.luminance(colours.accent) > .179) Color.parseColor("#17110C") else Color.WHITE)
            background = GradientDrawable().apply { setColor(colours.accent); cornerRadius = dp(16).toFloat() }
            setOnClickListener {
                // Guards against double taps; the button is also disabled before the controller is
                // called.
                if (submitted) return@setOnClickListener
                isEnabled = false
                try {
                    val current = AssistanceController.snapshot(this@AssistanceActivity)
                    // State is checked again at tap time because it may have changed while the
                    // dialog was open.
                    if(current.level != expectedLevel || current.identity != expectedIdentity) return@setOnClickListener finish()
                    submitted = true
                    AssistanceController.queue(this@AssistanceActivity, target!!, expectedLevel, expectedIdentity, true); finish()
                }
                catch(_: AssistanceChangedException) { finish() }
                catch(_: Exception) { submitted=false; fail(R.string.assistance_unable_save) }
            }
        }
        // The content and the window are both fixed at 180dp wide, with wrapped height.
        setContentView(action, ViewGroup.LayoutParams(dp(180), ViewGroup.LayoutParams.WRAP_CONTENT))
        window.setLayout(dp(180), ViewGroup.LayoutParams.WRAP_CONTENT)
        // The pane title lets accessibility services announce the full message, not just the
        // button text.
        window.decorView.accessibilityPaneTitle = message
    }

    /**
     * Saves the expected snapshot and the submit flag, so a recreated activity compares against
     * the state seen first.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("expected_level", expectedLevel); outState.putString("expected_identity", expectedIdentity)
        outState.putBoolean("submitted", submitted); super.onSaveInstanceState(outState)
    }

    private fun fail(message: Int) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show(); finish()
    }
    /**
     * The result is truncated; for example, 56 at density 2.625 gives 147 px.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
    companion object { const val EXTRA_LEVEL = "level" }
}
