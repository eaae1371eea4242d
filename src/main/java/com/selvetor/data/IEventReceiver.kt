/*
 * What EventBus needs of a subscriber: a filter, a handler, lifecycle hooks and a threading
 * choice.
 */
package com.selvetor.data

interface IEventReceiver {
    fun eventFilter(eventType: EventType): Boolean
    fun onReceive(eventType: EventType, data: HashMap<String, Any>?)
    fun onSubscribe()
    fun onUnsubscribe()
    fun isAsync(): Boolean
}
