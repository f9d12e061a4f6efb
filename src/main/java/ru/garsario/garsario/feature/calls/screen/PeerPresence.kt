/*
 * Remembers the peers of the current room and diffs each new call state against them into join and
 * leave changes.
 */
package ru.garsario.garsario.feature.calls.screen

import ru.garsario.garsario.core.calls.engine.CallEngineState
import ru.garsario.garsario.core.calls.engine.CallPeer

internal class PeerPresence {
    private var known: Map<String, CallPeer>? = null
    private var room: String? = null

    // Reports peers that joined or left since the previous state of the same room.
    fun update(s: CallEngineState, direct: Boolean): List<PeerChange> {
        // An inactive call forgets the room, so the next active state only seeds the map.
        if (!s.active) { room = null; known = null; return emptyList() }
        val map = LinkedHashMap<String, CallPeer>()
        // Peers are keyed by userId, and for a duplicate id the first entry is kept.
        for (peer in s.peers) map.putIfAbsent(peer.userId, peer)
        val prev = known
        val sameRoom = room == s.roomId
        room = s.roomId; known = map
        // The first state, a room change or a direct call yields no changes, but the map is still
        // stored for the next diff.
        if (prev == null || !sameRoom || direct) return emptyList()
        return buildList {
            map.forEach { (id, peer) -> if (id !in prev) add(PeerChange(peer, true)) }
            prev.forEach { (id, peer) -> if (id !in map) add(PeerChange(peer, false)) }
        }
    }
}
