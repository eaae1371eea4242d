/*
 * Finds the focused or resumed activity's component by scanning the Daemon-provided activity
 * dumpsys output, returning it in full package/class form.
 */
package com.selvetor.library.shell

import com.selvetor.common.net.Daemon

class AppProcessActivity {
    suspend fun getFocusedActivity(): String {

        var activities = Daemon.dumpsys("activity", arrayOf("activities")).split("\n")
        // Lines are kept in dump order, so the first matching line with a slash token decides the
        // result.
        activities = activities.filter {
            (it.contains("mFocusedWindow") || it.contains("mResumedActivity"))
        }

        for (item in activities) {
            val values = item.split(" ")
            for (str in values) {
                if (str.contains("/")) {
                    // A closing brace glued to the token is dropped before expansion.
                    if (str.endsWith("}")) {
                        return expandComponentName(str.substring(0, str.length - 1))
                    } else {
                        return expandComponentName(str)
                    }
                }
            }
        }
        // An empty string means no matching line held a slash token.
        return ""
    }

    // Turns a short component name "pkg/.Cls" into "pkg/pkg.Cls"
    private fun expandComponentName(info: String): String {
        return if (info.contains("/.")) {
            info.replace("/.", "/${info.substring(0, info.indexOf("/."))}.")
        } else {
            info
        }
    }
}
