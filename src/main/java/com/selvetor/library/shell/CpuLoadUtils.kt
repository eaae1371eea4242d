/*
 * Computes per-core and total CPU busy percent from the difference between two /proc/stat
 * readings, which are kept in previous between calls. The first call compares with zero and so
 * reports the load since boot.
 */
package com.selvetor.library.shell

import java.io.File

/** CPU load from /proc/stat: percent busy since the previous call, key -1 being all cores. */
class CpuLoadUtils {
    // core -> (busy, total) jiffies
    private var previous = HashMap<Int, LongArray>()

    fun getCpuLoad(): HashMap<Int, Double> {
        val loads = HashMap<Int, Double>()
        val current = HashMap<Int, LongArray>()
        try {
            File("/proc/stat").forEachLine { line ->
                if (!line.startsWith("cpu")) return@forEachLine
                val parts = line.trim().split(Regex("\\s+"))
                // The aggregate "cpu" line has no number and maps to key -1.
                val core = parts[0].removePrefix("cpu").toIntOrNull() ?: -1
                // user nice system idle iowait irq softirq steal
                val times = parts.drop(1).take(8).map { it.toLong() }
                val total = times.sum()
                val sample = longArrayOf(total - times[3] - times[4], total)
                val last = previous[core] ?: longArrayOf(0, 0)
                current[core] = sample
                // Busy time excludes idle and iowait. For example, last (100, 1000) and now (150,
                // 1100) give 50 * 100 / 100 = 50%.
                loads[core] = if (total > last[1]) (sample[0] - last[0]) * 100.0 / (total - last[1]) else 0.0
            }
        } catch (ex: Exception) {
        }
        previous = current
        return loads
    }
}
