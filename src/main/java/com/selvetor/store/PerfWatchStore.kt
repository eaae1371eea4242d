/*
 * SQLite store for performance recordings. createSession inserts a session row and returns its id,
 * which callers pass to addHistory for each sample and to addFrameStats for the frame-time
 * histogram. The tables are linked only by the session column, without foreign keys, and time is
 * whatever the caller passes.
 */
package com.selvetor.store

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/** Performance recordings: a session per recording, a history row per second and its frame stats. */
class PerfWatchStore(context: Context) : SQLiteOpenHelper(context, "perf_watch.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        // Each session records sdk, platform, model and mode, with begin_time in epoch ms.
        db.execSQL("create table session(id integer primary key autoincrement, package_name text, sdk int, platform text, model text, mode text, begin_time integer)")
        db.execSQL(
            "create table history(time integer, session integer, fps real, fps_type int, janky_frames int, total_frames int, cpu_load real, cpu_loads text, cpu_freqs text," +
                " cpu_temperature real, gpu_load real, gpu_freq int, battery_capacity int, battery_voltage real, charge_power integer, battery_temperature real, cpu_power real)"
        )
        // One row per (frame_ms, frames) bucket, grouped by session and sample time.
        db.execSQL("create table frame_stats(session integer, time integer, frame_ms int, frames int)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    /** Returns the new session's id. */
    fun createSession(packageName: String, sdk: Int, platform: String, model: String, mode: String): Long {
        // insert returns the new row id, or -1 when the insert fails.
        return writableDatabase.insert("session", null, ContentValues().apply {
            put("package_name", packageName)
            put("sdk", sdk)
            put("platform", platform)
            put("model", model)
            put("mode", mode)
            put("begin_time", System.currentTimeMillis())
        })
    }

    /**
     * The two maps are flattened to text, and every other value goes to its own column unchanged.
     */
    fun addHistory(
        time: Long, session: Long, fps: Float, fpsType: Int, jankyFrames: Int, totalFrames: Int,
        cpuLoad: Double, cpuLoads: Map<Int, Double>, cpuFreqs: Map<Int, Int>, cpuTemperature: Double,
        gpuLoad: Double, gpuFreq: Int, batteryCapacity: Int, batteryVoltage: Double, chargePower: Long,
        batteryTemperature: Double, cpuPower: Double
    ) {
        writableDatabase.insert("history", null, ContentValues().apply {
            put("time", time)
            put("session", session)
            put("fps", fps)
            put("fps_type", fpsType)
            put("janky_frames", jankyFrames)
            put("total_frames", totalFrames)
            put("cpu_load", cpuLoad)
            // "core:value" pairs, core -1 being all cores
            put("cpu_loads", cpuLoads.entries.joinToString(",") { "${it.key}:${it.value}" })
            // Frequencies use the same "core:value" form.
            put("cpu_freqs", cpuFreqs.entries.joinToString(",") { "${it.key}:${it.value}" })
            put("cpu_temperature", cpuTemperature)
            put("gpu_load", gpuLoad)
            put("gpu_freq", gpuFreq)
            put("battery_capacity", batteryCapacity)
            put("battery_voltage", batteryVoltage)
            put("charge_power", chargePower)
            put("battery_temperature", batteryTemperature)
            put("cpu_power", cpuPower)
        })
    }

    /** One row per (frame time in ms, frame count) pair. */
    fun addFrameStats(session: Long, time: Long, stats: List<Pair<Int, Int>>) {
        val db = writableDatabase
        // The transaction writes all of a sample's buckets together and avoids one commit per row.
        db.beginTransaction()
        try {
            for ((frameMs, frames) in stats) {
                db.insert("frame_stats", null, ContentValues().apply {
                    put("session", session)
                    put("time", time)
                    put("frame_ms", frameMs)
                    put("frames", frames)
                })
            }
            db.setTransactionSuccessful()
        } finally {
            // If anything throws before setTransactionSuccessful, endTransaction rolls back every
            // row of this call.
            db.endTransaction()
        }
    }
}
