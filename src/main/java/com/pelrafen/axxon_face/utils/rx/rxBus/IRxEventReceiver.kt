/*
 * What RxBus needs from a receiver: keep the subscription it is given, return it for disposal, and
 * handle each delivered event.
 */
package com.pelrafen.axxon_face.utils.rx.rxBus

import io.reactivex.rxjava3.disposables.Disposable

/**
 * A receiver keeps the subscription RxBus hands it, so that unregister can dispose it.
 */
interface IRxEventReceiver {
    fun onSubscribeToRxEventBus(disposable: Disposable)
    fun getRxEventBusDisposable(): Disposable
    fun onRxEventReceived(rxEvent: RxEvent)
}
