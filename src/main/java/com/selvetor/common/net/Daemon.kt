/*
 * Sends JSON requests to the root daemon over loopback TCP, one connection per request, and
 * returns its text reply. request does all the socket work, while dumpsys and getCpuPower only
 * build the body. The shared instance serves callers that need an object.
 */
package com.selvetor.common.net

import com.selvetor.Scene
import com.selvetor.store.SpfConfig
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket

/**
 * Client of the app's root daemon, listening on loopback at the port of SpfConfig.DAEMON_PORT.
 * Each request is one JSON object on its own connection; the reply is all the text the daemon
 * writes before it closes the connection, or "" when the daemon can't be reached.
 */
class Daemon {
    fun getCpuPower(): Double {
        // An empty or non-numeric reply yields -1.
        return request(JSONObject().apply { put("action", "cpu-power") }).trim().toDoubleOrNull() ?: -1.0
    }

    companion object {
        val instance = Daemon()

        fun dumpsys(service: String, args: Array<String>): String {
            return request(JSONObject().apply {
                put("action", "dumpsys")
                put("service", service)
                put("args", JSONArray(args))
            })
        }

        /**
         * The port is read from settings on every call, so a changed port takes effect on the next
         * request. The connect waits at most 2 s, and timeoutMs bounds each read.
         */
        fun request(body: JSONObject, timeoutMs: Long = 10000): String {
            val port = Scene.globalConfig().getInt(SpfConfig.DAEMON_PORT, SpfConfig.DAEMON_PORT_DEFAULT)
            return try {
                Socket().use { socket ->
                    socket.connect(InetSocketAddress("127.0.0.1", port), 2000)
                    socket.soTimeout = timeoutMs.toInt()
                    socket.getOutputStream().write((body.toString() + "\n").toByteArray())
                    // Closing the output half sends end-of-stream, which marks the request as
                    // complete. readBytes then blocks until the daemon closes its side.
                    socket.shutdownOutput()
                    socket.getInputStream().readBytes().toString(Charsets.UTF_8)
                }
            } catch (ex: IOException) {
                ""
            }
        }
    }
}
