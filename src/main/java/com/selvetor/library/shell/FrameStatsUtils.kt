/*
 * Parses the daemon's SurfaceFlinger timestats dump line by line using two flags. A "uid =" line
 * sets whether the following layers belong to the chosen uid, and the line after a present2present
 * header is read as that layer's histogram.
 */
package com.selvetor.library.shell

import com.selvetor.common.net.Daemon
import java.util.TreeMap

/** Frame time histogram of an app's layers, from SurfaceFlinger's timestats. */
class FrameStatsUtils {
    private var uid = 0

    fun setUid(uid: Int) {
        this.uid = uid
    }

    /** Frame time in ms to its frame count, summed over the layers of the uid. */
    fun getFrameStats(): Map<Int, Int> {
        val stats = TreeMap<Int, Int>()
        var ofUid = false
        var histogram = false
        for (line in Daemon.dumpsys("SurfaceFlinger", arrayOf("--timestats", "-dump")).lines()) {
            if (line.trim().startsWith("uid =")) {
                ofUid = line.substringAfter("=").trim() == uid.toString()
            } else if (line.contains("present2present")) {
                histogram = ofUid
            } else if (histogram) {
                // "0ms=0 1ms=0 ... 16ms=310 ..."
                for (bucket in Regex("(\\d+)ms=(\\d+)").findAll(line)) {
                    val frames = bucket.groupValues[2].toInt()
                    // Buckets with the same ms from several layers add up, so 16ms=310 and 16ms=20
                    // give 330.
                    if (frames > 0) stats.merge(bucket.groupValues[1].toInt(), frames, Int::plus)
                }
                // Only the one line after the header is read.
                histogram = false
            }
        }
        return stats
    }
}
