/*
 * Reads CPU topology and frequencies from sysfs. Clusters are the cpufreq policy directories, and
 * a given cluster index means the same policy in clusterInfo and in getCurrentFrequency.
 */
package com.selvetor.library.shell

import java.io.File

/** Text of a sysfs/procfs node, trimmed, or null when it can't be read. */
internal fun readSysNode(file: File): String? {
    return try {
        file.readText().trim()
    } catch (ex: Exception) {
        null
    }
}

/** CPU cores and frequency clusters (cpufreq policies). */
class CpuFrequencyUtils {
    private val cpuDir = File("/sys/devices/system/cpu")

    /**
     * Counts only cpuN entries, skipping cpufreq and cpuidle. The result is 0 when the directory
     * can't be listed.
     */
    val coreCount: Int
        get() = cpuDir.list()?.count { it.matches(Regex("cpu\\d+")) } ?: 0

    /**
     * Sorted by number so that policy10 comes after policy4.
     */
    private val policies: List<File>
        get() = File(cpuDir, "cpufreq").listFiles { f -> f.name.matches(Regex("policy\\d+")) }
            ?.sortedBy { it.name.removePrefix("policy").toInt() } ?: emptyList()

    /** The core ids of each cluster. */
    val clusterInfo: ArrayList<Array<String>>
        get() = ArrayList(policies.map { (readSysNode(File(it, "related_cpus")) ?: "").split(Regex("\\s+")).toTypedArray() })

    /** Current frequency of a cluster in kHz, or null. */
    fun getCurrentFrequency(cluster: Int): String? {
        // An out-of-range cluster or an unreadable node gives null.
        return policies.getOrNull(cluster)?.let { readSysNode(File(it, "scaling_cur_freq")) }
    }
}
