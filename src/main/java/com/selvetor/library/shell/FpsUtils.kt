/*
 * Turns SurfaceFlinger's --latency dump into frame timestamps and a frame rate. AppFpsUtils reuses
 * both companion functions for its game mode.
 */
package com.selvetor.library.shell

import com.selvetor.common.net.Daemon

/** The screen's frame rate, from SurfaceFlinger's frame timestamps. */
class FpsUtils {
    fun getCurrentFps(): Float {
        return frameRate(latencyFrames(Daemon.dumpsys("SurfaceFlinger", arrayOf("--latency"))))
    }

    companion object {
        /** (desired, actual) present time in ns of each presented frame of a `--latency` dump. */
        fun latencyFrames(text: String): List<LongArray> {
            // Only lines of exactly three numbers are kept, so single-number lines and blank lines
            // drop out.
            return text.lines().mapNotNull { line ->
                val values = line.trim().split(Regex("\\s+")).mapNotNull { it.toLongOrNull() }
                // A frame still pending has an actual present time of 0 or Long.MAX_VALUE
                if (values.size == 3 && values[1] > 0 && values[1] < Long.MAX_VALUE) longArrayOf(values[0], values[1]) else null
            }
        }

        /** Frames per second over the span of the frames' start times (first value). */
        fun frameRate(frames: List<LongArray>): Float {
            if (frames.size < 2) return 0f
            val span = frames.maxOf { it[0] } - frames.minOf { it[0] }
            // N frames span N - 1 intervals, so 61 frames whose starts span 1e9 ns give 60 fps.
            return if (span > 0) ((frames.size - 1) * 1e9 / span).toFloat() else 0f
        }
    }
}
