/*
 * Wraps a command in a daemon request.
 */
package common

import com.selvetor.common.net.Daemon
import org.json.JSONObject

/** Runs a command as root through the daemon; "" when the daemon can't be reached. */
object RootShellExecutor {
    @JvmStatic
    fun execute(action: String, command: String, timeoutMs: Long): String {
        // The socket waits 5 s longer than the command may run, so 300000 ms becomes 305000 and
        // the reply still has time to arrive.
        return Daemon.request(JSONObject().apply {
            put("action", action)
            put("command", command)
            put("timeout", timeoutMs)
        }, timeoutMs + 5000)
    }
}
