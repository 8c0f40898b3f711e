/*
 * Builds the widget's whole view from stored state each time refresh runs, and pushes it to every
 * placed instance. Each refresh reads ConfigStore, TrackerHealth and AssistanceController, and
 * TrackingService calls refresh after status changes and upload rounds. The level buttons only
 * open AssistanceActivity with a target level, and the widget changes no state itself.
 */
package com.telmerel.dctrack

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.widget.RemoteViews
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Home-screen widget: the tracker's state at a glance, with buttons that open the alarm
 * confirmation for each level.
 */
class TrackerWidget : AppWidgetProvider() {
    /**
     * The ids passed in are ignored, because refresh redraws all instances.
     */
    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) = refresh(context)

    companion object {
        fun refresh(context: Context) {
            val manager = AppWidgetManager.getInstance(context)
            val ids = manager.getAppWidgetIds(ComponentName(context, TrackerWidget::class.java))
            // With no widget placed, no state is read.
            if (ids.isEmpty()) return
            // The wrapped context makes every string follow the in-app language choice.
            manager.updateAppWidget(ids, views(AppLanguage.wrap(context)))
        }

        // False where the launcher cannot pin widgets, so the caller can say so.
        fun requestPin(context: Context): Boolean {
            val manager = AppWidgetManager.getInstance(context)
            // requestPinAppWidget runs only where pinning is supported, and its own result is
            // returned.
            return manager.isRequestPinAppWidgetSupported &&
                manager.requestPinAppWidget(ComponentName(context, TrackerWidget::class.java), null, null)
        }

        private fun views(context: Context): RemoteViews {
            val config = ConfigStore(context)
            val brand = config.brand
            val colours = BrandTheme.resolve(config.theme, context.resources.configuration, brand)
            val health = TrackerHealth.snapshot(context, config)
            val status = TrackerStatus.fromStored(config.prefs.getString("status", null))
            val lastSent = config.prefs.getLong("last_sent", 0)
            // Times use the chosen language's locale in 24-hour HH:mm.
            val time = SimpleDateFormat("HH:mm", config.language.locale)
            // The live-at-a-time text shows only when the service runs, reports WORKING and has
            // sent at least once. A WORKING status with last_sent still 0 shows the WORKING status
            // text instead.
            val tracking = when {
                TrackingService.running && status == TrackerStatus.WORKING && lastSent > 0 ->
                    context.getString(R.string.widget_live_at, time.format(Date(lastSent)))
                status == TrackerStatus.OFF -> context.getString(R.string.widget_tracking_off)
                else -> context.getString(status.resource)
            }
            // Alarms count as unavailable while the device is unpaired or disabled by the admin.
            val available = config.token.isNotBlank() && !config.prefs.getBoolean("admin_disabled", false)
            // A snapshot that throws is treated the same as having no alarm data.
            val alarm = runCatching { AssistanceController.snapshot(context) }.getOrNull()
            // Active levels use fixed colours that do not follow the theme. The off state uses the
            // theme's good colour.
            val (level, levelColour) = when {
                !available || alarm == null -> R.string.widget_assistance_unavailable to colours.muted
                alarm.level == AssistancePolicy.EMERGENCY -> R.string.widget_emergency_active to Color.parseColor("#D84848")
                alarm.level == AssistancePolicy.ASSISTANCE -> R.string.widget_assistance_active to Color.parseColor("#C58216")
                else -> R.string.widget_assistance_off to colours.good
            }
            val delivery = when {
                !available || alarm == null -> ""
                // Waiting alarms take precedence over the last send time. For example, 2 pending
                // shows the waiting text even if an earlier alarm was sent.
                alarm.pendingCount > 0 -> context.getString(R.string.widget_waiting_to_send, alarm.pendingCount)
                alarm.lastSentAt > 0 -> context.getString(R.string.widget_sent_at, time.format(Date(alarm.lastSentAt)))
                else -> context.getString(R.string.assistance_not_sent)
            }
            return RemoteViews(context.packageName, R.layout.tracker_widget).apply {
                setInt(R.id.widget_background, "setBackgroundColor", colours.background)
                setTextViewText(R.id.widget_brand, brand.name)
                setTextColor(R.id.widget_brand, colours.accent)
                setTextViewText(R.id.widget_callsign, config.callsign.ifBlank { context.getString(R.string.not_paired) })
                setTextColor(R.id.widget_callsign, colours.text)
                setTextViewText(R.id.widget_tracking, tracking)
                setTextColor(R.id.widget_tracking, colours.text)
                setTextViewText(R.id.widget_fix_age, context.getString(R.string.health_widget_fix, TrackerHealth.age(context, health.lastFixAt)))
                setTextViewText(R.id.widget_age, context.getString(R.string.health_widget_contact, TrackerHealth.age(context, health.lastContactAt)))
                setTextColor(R.id.widget_fix_age, colours.muted)
                setTextColor(R.id.widget_age, colours.muted)
                setTextViewText(R.id.widget_assistance, context.getString(level))
                setTextColor(R.id.widget_assistance, levelColour)
                setTextViewText(R.id.widget_delivery, delivery)
                setTextColor(R.id.widget_delivery, colours.muted)
                setOnClickPendingIntent(R.id.widget_header, PendingIntent.getActivity(
                    context, 0, Intent(context, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                ))
                // Each button gets its own request code, 1 to 3, apart from the header's 0.
                // PendingIntents that differ only in extras match each other, so with
                // FLAG_UPDATE_CURRENT all three buttons would otherwise carry the last level.
                listOf(
                    Triple(R.id.widget_assist, AssistancePolicy.ASSISTANCE, R.string.widget_assistance_action),
                    Triple(R.id.widget_emergency, AssistancePolicy.EMERGENCY, R.string.widget_emergency_action),
                    Triple(R.id.widget_off, AssistancePolicy.OFF, R.string.widget_cancel_action),
                ).forEachIndexed { index, (id, target, description) ->
                    setOnClickPendingIntent(id, PendingIntent.getActivity(
                        context, index + 1,
                        Intent(context, AssistanceActivity::class.java).putExtra(AssistanceActivity.EXTRA_LEVEL, target),
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                    ))
                    setContentDescription(id, context.getString(description))
                }
            }
        }
    }
}
