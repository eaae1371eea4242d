/*
 * Finds a temperature by scanning thermal zones in numeric order and matching the zone type
 * case-insensitively.
 */
package com.selvetor.library.shell

import java.io.File
import kotlin.math.abs

object ThermalUtils {
    /** °C of the first thermal zone whose type holds [type], or -1. */
    fun getTemperature(type: String): Double {
        val zones = File("/sys/class/thermal").listFiles { f -> f.name.startsWith("thermal_zone") } ?: return -1.0
        for (zone in zones.sortedBy { it.name.removePrefix("thermal_zone").toIntOrNull() ?: 0 }) {
            if (readSysNode(File(zone, "type"))?.contains(type, true) != true) continue
            // A zone whose temp can't be read is skipped. A readable 45000 becomes 45.0 below,
            // while 38 stays 38.
            val value = readSysNode(File(zone, "temp"))?.toDoubleOrNull() ?: continue
            // Most kernels give millidegrees
            return if (abs(value) >= 1000) value / 1000 else value
        }
        return -1.0
    }
}
