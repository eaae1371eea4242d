/*
 * Runs as the accessibility service. onServiceConnected registers a broadcast receiver and shows
 * the overlay, onAccessibilityEvent tracks the foreground package, and onDestroy stops the watch
 * and unregisters the receiver. Screen and power broadcasts become EventBus events, battery
 * broadcasts refresh GlobalStatus, and a window change to a new package updates lastPackageName
 * and then publishes APP_SWITCH.
 */
package com.selvetor.vtools.services

import android.accessibilityservice.AccessibilityService
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.view.accessibility.AccessibilityEvent
import com.selvetor.data.EventBus
import com.selvetor.data.EventType
import com.selvetor.data.GlobalStatus
import com.selvetor.vtools.popup.FloatFpsWatch

/**
 * The app's accessibility service: shows the FPS overlay, follows the foreground app, the screen
 * and the battery, and publishes what changes.
 */
class AccessibilityScene : AccessibilityService() {
    private var floatFpsWatch: FloatFpsWatch? = null

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                // Sync receivers run here, on the main thread.
                Intent.ACTION_SCREEN_OFF -> EventBus.publish(EventType.SCREEN_OFF)
                Intent.ACTION_SCREEN_ON -> EventBus.publish(EventType.SCREEN_ON)
                Intent.ACTION_POWER_CONNECTED -> EventBus.publish(EventType.POWER_CONNECTED)
                Intent.ACTION_POWER_DISCONNECTED -> EventBus.publish(EventType.POWER_DISCONNECTED)
                Intent.ACTION_BATTERY_CHANGED -> {
                    // EXTRA_TEMPERATURE is in tenths of °C, so 312 becomes 31.2.
                    GlobalStatus.batteryTemperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10.0
                    GlobalStatus.batteryStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN)
                    // Level over scale as a percent: 45 of 50 gives 90. The scale is kept at least
                    // 1 so that a zero never divides.
                    GlobalStatus.batteryCapacity = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100 /
                        intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100).coerceAtLeast(1)
                    // Millivolts to volts, so 4123 becomes 4.123.
                    GlobalStatus.batteryVoltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0) / 1000.0
                    GlobalStatus.batteryCurrentNow = (getSystemService(BATTERY_SERVICE) as BatteryManager)
                        .getLongProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW)
                }
            }
        }
    }

    override fun onServiceConnected() {
        super.onServiceConnected()
        // Screen on/off broadcasts reach only receivers registered at runtime. Battery-changed is
        // sticky, so GlobalStatus is filled as soon as this runs.
        registerReceiver(receiver, IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_OFF)
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_POWER_CONNECTED)
            addAction(Intent.ACTION_POWER_DISCONNECTED)
            addAction(Intent.ACTION_BATTERY_CHANGED)
        })
        floatFpsWatch = FloatFpsWatch(this).also { it.showPopupWindow() }
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent) {
        // Only window state changes are taken, and events without a package name are ignored.
        if (event.eventType != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return
        val packageName = event.packageName?.toString() ?: return
        if (packageName != GlobalStatus.lastPackageName) {
            // Updated before publishing so that receivers reading lastPackageName see the new app.
            // Repeated events from the same app publish nothing.
            GlobalStatus.lastPackageName = packageName
            EventBus.publish(EventType.APP_SWITCH)
        }
    }

    override fun onInterrupt() {
    }

    override fun onDestroy() {
        floatFpsWatch?.let {
            it.stopWatch()
            unregisterReceiver(receiver)
        }
        super.onDestroy()
    }
}
