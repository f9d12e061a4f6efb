/*
 * Pairs a call peer with joined, true for arrival, false for departure.
 */
package ru.garsario.garsario.feature.calls.screen

import ru.garsario.garsario.core.calls.engine.CallPeer

internal data class PeerChange(val peer: CallPeer, val joined: Boolean)
