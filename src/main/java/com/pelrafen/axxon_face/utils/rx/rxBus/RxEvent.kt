package com.pelrafen.axxon_face.utils.rx.rxBus

/**
 * An event carried by RxBus to its registered receivers.
 */
open class RxEvent
