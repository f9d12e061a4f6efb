/*
 * Builds the ordered list of call tiles from the engine state and sizes them on screen. The local
 * tile comes first, then peers, then invited peers, and each id appears only once. Room capacity,
 * the avatar letter and the grid and focus-mode geometry are derived here too.
 */
package ru.garsario.garsario.feature.calls.screen

import java.util.Locale
import ru.garsario.garsario.core.calls.engine.CallEngineState
import ru.garsario.garsario.core.util.DartCompat
import ru.garsario.garsario.feature.calls.screen.link.firstGrapheme

const val LOCAL_TILE_ID = "local"
const val CALL_ROOM_MAX = 6

fun callTiles(
    s: CallEngineState,
    myAvatarUrl: String? = null,
    myUserId: String? = null,
): List<CallTile> = buildList(s.peers.size + 1 + s.invited.size) {
    // The local tile always comes first.
    val local = if (s.hasLocalVideo) s.localVideoTrack else null
    add(CallTile(
        id = LOCAL_TILE_ID, name = "Вы",
        track = local, mirror = !s.screenSharing && s.localCameraFront,
        muted = s.muted, speaking = s.localSpeaking, videoOff = s.cameraOff,
        pending = null, avatarUrl = myAvatarUrl, level = if (s.localSpeaking && !s.muted) s.localLevel else 0f,
        screenSharing = s.screenSharing, userId = myUserId,
    ))
    // Seeding the set with the local id drops any peer or invite with that id, and an invite whose
    // id is already a peer is skipped.
    val seen = HashSet<String>().apply { add(LOCAL_TILE_ID) }
    for (p in s.peers) {
        if (!seen.add(p.userId)) continue
        // A peer on hold shows as video-off and never as speaking.
        add(CallTile(
            id = p.userId, name = p.name ?: "Участник", track = p.videoTrack,
            muted = p.remoteMuted, speaking = p.speaking && !p.remoteHold,
            videoOff = p.remoteCameraOff || p.remoteHold,
            screenSharing = p.screenSharing, avatarUrl = p.avatarUrl,
            level = if (p.speaking && !p.remoteHold && !p.remoteMuted) p.level else 0f,
            userId = p.userId,
        ))
    }
    for (i in s.invited) {
        if (seen.add(i.id)) add(CallTile(
            id = i.id, name = i.name, videoOff = true, pending = i, avatarUrl = i.avatarUrl, userId = i.id,
        ))
    }
}

/**
 * One slot is reserved for the local user, so 3 peers leave (6 − 1) − 3 = 2 slots. The result is
 * negative once there are more than 5 peers.
 */
fun freeSlots(s: CallEngineState): Int = (CALL_ROOM_MAX - 1) - s.peers.size

/** Uppercased first grapheme of the trimmed name, or "?" when there is none. */
fun tileLetter(name: String): String {
    val letter = firstGrapheme(DartCompat.trim(name))
    return if (letter.isEmpty()) "?" else letter.uppercase(Locale.ROOT)
}

/** Grid and focus layout constants. */
const val GRID_GAP = 8f
const val GRID_PADDING = 8f
const val MINI_W = 104f
const val MINI_H = 148f
const val MINI_MAX = 4

/** Evenly sized grid for [count] tiles; compact when the rows overflow [height]. */
fun gridLayout(count: Int, width: Float, height: Float): GridLayout {
    val safeCount = maxOf(count, 1)
    val columns = gridColumns(safeCount)
    // This is ceiling division: with 2 columns, 5 tiles give (5 + 1) / 2 = 3 rows.
    val rows = (safeCount + columns - 1) / columns
    val availableWidth = width - 2 * GRID_PADDING
    val tileW = maxOf(0f, (availableWidth - GRID_GAP * (columns - 1)) / columns)
    val availableHeight = height - 2 * GRID_PADDING
    // Tiles never shrink below min(110, availableHeight), so rows that overflow keep that height
    // and the grid is marked compact instead.
    val tileH = maxOf((availableHeight - GRID_GAP * (rows - 1)) / rows, minOf(110f, maxOf(0f, availableHeight)))
    val compact = gridHeight(rows, tileH) > (height + 0.5f)
    return GridLayout(columns, rows, tileW, maxOf(0f, tileH), compact)
}

/** Size of up to [MINI_MAX] mini tiles beside the focused one; none when [others] is 0. */
fun focusLayout(others: Int, stageHeight: Float): FocusLayout {
    val minis = minOf(maxOf(others, 0), MINI_MAX)
    if (minis == 0) return FocusLayout(0, 0f, 0f)
    // The stage height minus 12 is split evenly among the minis, and each mini is at most MINI_H
    // tall and keeps the 104:148 shape. For example, a stage height of 412 with 4 minis gives a
    // stride of 100, h = 92 and w ≈ 64.6.
    val stride = (stageHeight - 12f) / minis
    val h = minOf(MINI_H, stride - GRID_GAP).let { if (it < 0) 0f else it }
    val w = MINI_W * h / MINI_H
    return FocusLayout(minis, w, h)
}
