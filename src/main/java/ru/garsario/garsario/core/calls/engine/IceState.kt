package ru.garsario.garsario.core.calls.engine

/** ICE connection state of a peer, as WebRtcBackend reports it ("RTCIceConnectionState<Name>"). */
enum class IceState { New, Checking, Connected, Completed, Failed, Disconnected, Closed }
