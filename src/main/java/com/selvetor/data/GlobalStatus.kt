/*
 * Process-wide last readings written by AccessibilityScene. The fields keep their zero or empty
 * defaults until its first battery broadcast.
 */
package com.selvetor.data

/** What the accessibility service last saw of the device. */
object GlobalStatus {
    var lastPackageName = ""
    // °C
    var batteryTemperature = 0.0
    // BatteryManager.BATTERY_STATUS_*
    var batteryStatus = 0
    // µA
    var batteryCurrentNow = 0L
    // %
    var batteryCapacity = 0
    // V
    var batteryVoltage = 0.0
}
