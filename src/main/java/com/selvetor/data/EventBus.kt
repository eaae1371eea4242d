/*
 * Delivers events to subscribed receivers. The copy-on-write list lets publish iterate a snapshot
 * while receivers subscribe or unsubscribe, even from inside onReceive.
 */
package com.selvetor.data

import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/** Hands each published event to the receivers whose filter takes it. */
object EventBus {
    private val receivers = CopyOnWriteArrayList<IEventReceiver>()

    fun subscribe(receiver: IEventReceiver) {
        // addIfAbsent ignores a second subscribe, so onSubscribe fires once per registration.
        if (receivers.addIfAbsent(receiver)) receiver.onSubscribe()
    }

    fun unsubscribe(receiver: IEventReceiver) {
        if (receivers.remove(receiver)) receiver.onUnsubscribe()
    }

    fun publish(eventType: EventType, data: HashMap<String, Any>? = null) {
        for (receiver in receivers) {
            if (!receiver.eventFilter(eventType)) continue
            if (receiver.isAsync()) {
                // Each async delivery gets a fresh thread, while sync receivers run in order on
                // the publisher's thread.
                thread { receiver.onReceive(eventType, data) }
            } else {
                receiver.onReceive(eventType, data)
            }
        }
    }
}
