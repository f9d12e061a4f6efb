package ru.garsario.garsario.feature.calls.screen

import androidx.compose.ui.graphics.Color

import ru.garsario.garsario.core.calls.engine.CallEngineState
import ru.garsario.garsario.core.theme.accessibleTone

/** Auto-hide delay for the call chrome. */
internal const val CHROME_HIDE_MS = 4_000L

/** How many times the chrome hint is shown. */
internal const val CHROME_HINT_TIMES = 2

/** Minimum height of a grid tile. */
internal const val MIN_TILE_H = 110f

/** Name-tag tones, toned to stay readable on [CallColors.tile]. */
internal val NAME_PALETTE = listOf(
  0xFFFFA36B,
  0xFF7CC8FF,
  0xFFB9A4FF,
  0xFF8BE0A4,
  0xFFFF8FB1,
  0xFFFFD166,
  0xFF6FE0D6,
  0xFFD7B98E,
).map { accessibleTone(Color(it), CallColors.tile) }

/**
 * Whether the call shows as a one-to-one view: direct, not a conference, and
 * with at most one other participant joined or invited.
 */
internal fun isDirectView(call: CallEngineState, routeDirect: Boolean): Boolean =
  (if (call.active) call.direct else routeDirect) && !call.isConference &&
    call.peers.size + call.invited.size <= 1

/** Whether any tile shows video. */
internal fun hasAnyVideo(tiles: List<CallTile>): Boolean =
  tiles.any { it.showsVideo }

/**
 * Every early branch returns false, so their order does not change the result.
 */
internal fun chromeCanHide(i: ChromeInputs): Boolean =
  when {
    // A direct voice call keeps its chrome on screen.
    i.direct && !i.video -> false
    // Nothing hides before the call is answered.
    !i.answered -> false
    // Any open overlay, banner, hold, waiting or talk-back state keeps it visible.
    i.overlayOpen || i.banner || i.held || i.waiting || i.talkBack -> false
    else -> true
  }

/** FNV-1a over the id, so each user keeps a stable tag color. */
internal fun nameColor(userId: String): Color {
  // FNV-1a's 32-bit offset basis written as a signed Int; Int overflow wraps as the hash expects.
  var h = -0x7EE3623B
  for (c in userId) h = (h xor c.code) * 0x01000193
  // floorMod keeps the index in range when h is negative: floorMod(-3, 8) is 5, where -3 % 8 would
  // be -3.
  return NAME_PALETTE[Math.floorMod(h, NAME_PALETTE.size)]
}

/** The grid's total height: the rows of tiles, 16 of padding and 8 between rows. */
internal fun gridHeight(rows: Int, tileH: Float): Float =
  rows * tileH + 16f + 8f * (rows - 1).coerceAtLeast(0)

/** How many grid columns a gallery uses at this tile count. */
internal fun gridColumns(count: Int): Int = when {
  // One or two tiles use one column, three to six use two, seven or more use three; zero also gets
  // one.
  count <= 2.0 -> 1
  count <= 6.0 -> 2
  else -> 3
}
