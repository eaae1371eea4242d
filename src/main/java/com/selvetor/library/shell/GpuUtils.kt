/*
 * Tries the listed nodes in order and uses the first one that can be read and parsed.
 */
package com.selvetor.library.shell

import java.io.File

/** GPU load and frequency from the nodes of Adreno (kgsl) and Mali kernels. */
object GpuUtils {
    private val loadNodes = arrayOf("/sys/class/kgsl/kgsl-3d0/gpu_busy_percentage", "/sys/kernel/gpu/gpu_busy")
    private val freqNodes = arrayOf("/sys/class/kgsl/kgsl-3d0/clock_mhz", "/sys/kernel/gpu/gpu_clock")

    /** Percent busy, or -1 when no node can be read. */
    fun getGpuLoad(): Double {
        // A node reading "45 %" loses the "%" and the spaces and yields 45.0.
        return loadNodes.firstNotNullOfOrNull { readSysNode(File(it))?.removeSuffix("%")?.trim()?.toDoubleOrNull() } ?: -1.0
    }

    /** MHz as the node gives it, or "". */
    fun getGpuFreq(): String {
        return freqNodes.firstNotNullOfOrNull { readSysNode(File(it)) } ?: ""
    }
}
