/*
 * Samples an app's frame rate and jank from the daemon's dumpsys output. getFpsInfo resolves the
 * package, picks SurfaceFlinger latency or gfxinfo framestats, and hands the resulting (start,
 * end) pairs to FpsUtils for the rate. The resolved foreground package is cached across samples
 * until reset clears it.
 */
package com.selvetor.library.shell

import com.selvetor.common.net.Daemon
import kotlinx.coroutines.runBlocking

/** An app's frame rate and janky frames. */
class AppFpsUtils {
    class FpsInfo(val packageName: String, val frameRate: Double, val frameRateType: Int, val jankyFrameCount: Int, val totalCount: Int)

    private var foreground: String? = null

    /** Forgets the foreground app, so that the next sample looks it up again. */
    fun reset() {
        foreground = null
    }

    /**
     * Of [packageName], or of the foreground app when it is null; null when there is none. In game
     * mode the screen's SurfaceFlinger frames are taken (type 1), as games draw on their own
     * surface; otherwise the app's own frames from gfxinfo (type 0). A frame is janky when it takes
     * longer than one 60 Hz frame.
     */
    fun getFpsInfo(gameMode: Boolean, packageName: String?): FpsInfo? {
        // The package is tried in order: the given one, then the cached one, then the text of the
        // focused activity before "/". An empty result is not cached, so the lookup repeats on the
        // next call.
        val pkg = packageName ?: foreground
            ?: runBlocking { AppProcessActivity().getFocusedActivity() }.substringBefore("/").also { if (it.isNotEmpty()) foreground = it }
        if (pkg.isEmpty()) return null
        val frames = if (gameMode) {
            FpsUtils.latencyFrames(Daemon.dumpsys("SurfaceFlinger", arrayOf("--latency")))
        } else {
            gfxinfoFrames(Daemon.dumpsys("gfxinfo", arrayOf(pkg, "framestats")))
        }
        val janky = frames.count { it[1] - it[0] > 16_666_667L }
        return FpsInfo(pkg, FpsUtils.frameRate(frames).toDouble(), if (gameMode) 1 else 0, janky, frames.size)
    }

    /** (intended vsync, completed) in ns of each plain frame (flags 0) of the PROFILEDATA table. */
    private fun gfxinfoFrames(text: String): List<LongArray> {
        // When the marker is missing, substringAfter yields "", so there are no frames. The table
        // sits between two markers.
        val rows = text.substringAfter("---PROFILEDATA---", "").substringBefore("---PROFILEDATA---").lines()
            .map { it.trim().split(",") }
        val header = rows.firstOrNull { it[0] == "Flags" } ?: return emptyList()
        // Columns are found by name in the Flags header row, so their positions may vary.
        val start = header.indexOf("IntendedVsync")
        val end = header.indexOf("FrameCompleted")
        if (start < 0 || end < 0) return emptyList()
        return rows.filter { it[0] == "0" && it.size > maxOf(start, end) }.mapNotNull { row ->
            val begin = row[start].toLongOrNull()
            val done = row[end].toLongOrNull()
            if (begin != null && done != null) longArrayOf(begin, done) else null
        }
    }
}
