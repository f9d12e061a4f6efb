/*
 * The six signaling states, from Stable through pending offers and answers to Closed.
 */
package ru.garsario.garsario.core.calls.engine

/** Сигнальное состояние соединения. */
enum class RtcSignalingState {
    Stable,
    HaveLocalOffer,
    HaveLocalPranswer,
    HaveRemoteOffer,
    HaveRemotePranswer,
    Closed,
}
