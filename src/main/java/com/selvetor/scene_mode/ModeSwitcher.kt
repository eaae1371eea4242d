/*
 * Reads the saved power mode and its source from the global settings. Each is "" when it was never
 * saved.
 */
package com.selvetor.scene_mode

import com.selvetor.Scene
import com.selvetor.store.SpfConfig

/** The power mode last applied and its source, as kept in the app's settings. */
object ModeSwitcher {
    fun getCurrentPowerMode(): String {
        return Scene.globalConfig().getString(SpfConfig.POWER_MODE, "") ?: ""
    }

    fun getCurrentSource(): String {
        return Scene.globalConfig().getString(SpfConfig.POWER_MODE_SOURCE, "") ?: ""
    }
}
