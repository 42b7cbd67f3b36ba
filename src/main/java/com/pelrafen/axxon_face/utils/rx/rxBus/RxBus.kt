/*
 * One PublishSubject feeds all receivers. register subscribes a receiver and hands it the
 * subscription, which unregister disposes. Nothing is replayed to late receivers.
 */
package com.pelrafen.axxon_face.utils.rx.rxBus

import io.reactivex.rxjava3.subjects.PublishSubject

/**
 * Events reach each receiver between its register and unregister calls.
 */
class RxBus {
    private val events = PublishSubject.create<RxEvent>()

    fun register(receiver: IRxEventReceiver) {
        receiver.onSubscribeToRxEventBus(events.subscribe { receiver.onRxEventReceived(it) })
    }

    fun unregister(receiver: IRxEventReceiver) {
        receiver.getRxEventBusDisposable().dispose()
    }
}
