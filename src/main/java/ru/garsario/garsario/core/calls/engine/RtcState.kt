/*
 * Each peer connection state has two strings: logName, the full constant-style name, and wire, the
 * lowercase form that PeerConn.snapshot copies into CallPeer.connectionState.
 */
package ru.garsario.garsario.core.calls.engine

/** Состояние соединения с пиром. */
enum class RtcState(val logName: String, val wire: String) {
    New("RTCPeerConnectionStateNew", "new"),
    Connecting("RTCPeerConnectionStateConnecting", "connecting"),
    Connected("RTCPeerConnectionStateConnected", "connected"),
    Disconnected("RTCPeerConnectionStateDisconnected", "disconnected"),
    Failed("RTCPeerConnectionStateFailed", "failed"),
    Closed("RTCPeerConnectionStateClosed", "closed"),
}
