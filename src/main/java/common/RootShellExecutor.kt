package common

import com.selvetor.common.json.d_2
import com.selvetor.common.net.Daemon

/** Runs a command as root through the daemon; "" when the daemon can't be reached. */
object RootShellExecutor {
    @JvmStatic
    fun execute(action: String, command: String, timeoutMs: Long): String {
        return Daemon.request(d_2().apply {
            put("action", action)
            put("command", command)
            put("timeout", timeoutMs)
        }, timeoutMs + 5000)
    }
}
