/*
 * Names the settings keys and defaults shared across the app. GLOBAL_SPF is the SharedPreferences
 * file name used by Scene.globalConfig.
 */
package com.selvetor.store

/** Keys of the app's settings (Scene.globalConfig()) and their defaults. */
object SpfConfig {
    const val GLOBAL_SPF = "global"
    const val FPS_GAME_MODE = "fps_game_mode"
    const val FPS_APP_MODE = "fps_app_mode"
    const val GLOBAL_SPF_DYNAMIC_CONTROL = "dynamic_control"
    const val GLOBAL_SPF_DYNAMIC_CONTROL_DEFAULT = true
    const val POWER_MODE = "power_mode"
    const val POWER_MODE_SOURCE = "power_mode_source"
    // Loopback port of the root daemon
    const val DAEMON_PORT = "daemon_port"
    /**
     * Daemon.request uses this when no port is saved.
     */
    const val DAEMON_PORT_DEFAULT = 8765
}
