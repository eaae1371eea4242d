/*
 * Represents a daily scheduled daemon task that round-trips through JSON. parseTaskObject copies
 * only the keys present in the object onto this instance and splits the commands text into
 * DaemonCommand entries. toTaskObject rebuilds an object whose spec string is derived from
 * timeMinutes, which parsing never sets.
 */
package com.selvetor.common.net

import org.json.JSONObject

class DaemonTaskDaily(taskId: String) : DaemonTask {
    var id = ""
    var name = ""
    var enabled = false
    var commands: List<DaemonCommand> = ArrayList()
    var once = false
    var countdown: Long = 0
    /**
     * Minute of the day, from 0 to 1439, that toTaskObject turns into the spec.
     */
    var timeMinutes: Int = 0
    var expireDate: Long = 0

    init {
        id = taskId;
    }

    override fun getTaskId(): String {
        return id
    }

    override fun parseTaskObject(daemonBack: JSONObject): DaemonTaskDaily {
        if (daemonBack.has("id")) {
            id = daemonBack.getString("id")
        }
        if (daemonBack.has("name")) {
            this.name = daemonBack.getString("name")
        }
        if (daemonBack.has("once")) {
            once = daemonBack.getBoolean("once")
        }
        if (daemonBack.has("countdown")) {
            countdown = daemonBack.getLong("countdown")
        }
        if (daemonBack.has("commands")) {
            // Each newline-separated line becomes one command with an empty name; an empty string
            // gives one command with empty text.
            val cmds = daemonBack.getString("commands").split("\n").map {
                val command = DaemonCommand()
                command.name = ""
                command.command = it
                command
            }
            commands = cmds
        }
        return this
    }

    override fun toTaskObject(): JSONObject {
        // Shift the time of day back by 8 hours (UTC+8 to UTC) before building the cron spec
        val timeMinutes = (timeMinutes + 24 * 60 - 60 * 8) % (24 * 60)
        // Example: 450 (07:30) gives (450+1440-480)%1440 = 1410, so the spec is "30 23 * * ? ";
        // adding 1440 keeps times before 08:00 non-negative.
        val minutes = timeMinutes % 60
        val hours = timeMinutes / 60
        val spec: String = "$minutes $hours * * ? "
        val taskObject = JSONObject()
        taskObject.put("id", id)
        taskObject.put("model", "DaemonTaskDaily")
        taskObject.put("name", name)
        taskObject.put("spec", spec)
        taskObject.put("once", once)
        // Joining with newlines reverses the split in parseTaskObject.
        taskObject.put("commands", commands.map {
            it.command
        }.joinToString("\n"))
        return taskObject
    }
}
