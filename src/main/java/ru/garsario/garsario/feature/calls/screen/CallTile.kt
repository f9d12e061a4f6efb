package ru.garsario.garsario.feature.calls.screen

import org.webrtc.VideoTrack
import ru.garsario.garsario.core.calls.engine.InvitedPeer

/** One stage tile. [track] != null + !videoOff ⇒ real video; otherwise avatar + [name] + muted. */
data class CallTile(
    val id: String,
    val name: String,
    val track: VideoTrack? = null,
    val mirror: Boolean = false,
    val muted: Boolean = false,
    val speaking: Boolean = false,
    val videoOff: Boolean = false,
    val pending: InvitedPeer? = null,
    val avatarUrl: String? = null,
    val level: Float = 0f,
    val screenSharing: Boolean = false,
    /** User id behind the tile, if known. */
    val userId: String? = null,
) {
    /**
     * callTiles drops any peer or invite whose id equals LOCAL_TILE_ID, so only the own tile
     * matches.
     */
    val isLocal: Boolean get() = id == LOCAL_TILE_ID
    val showsVideo: Boolean get() = !videoOff && track != null

    /** A still-ringing phantom slot. */
    val pendingActive: Boolean get() = pending != null && !pending.declined && !pending.noAnswer
}
