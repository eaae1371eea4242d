/*
 * The kinds of event that EventBus carries and that receivers filter on.
 */
package com.selvetor.data

enum class EventType {
    APP_SWITCH,
    SCREEN_OFF,
    SCREEN_ON,
    SCENE_MODE_ACTION,
    POWER_CONNECTED,
    POWER_DISCONNECTED
}
