/*
 * Compose pieces for a one-to-one call screen: an audio stage with a centred avatar, the choice of
 * which tile is the main view and which is the PiP, the main video surface, a movable and
 * resizable PiP, and a hold banner. The caller passes the result of directVideoRoles to
 * DirectVideoMain and DirectPip, and flips `swapped` when DirectPip reports a tap through onSwap.
 * Inside DirectPip, one Animatable position, the saved corner index and the resizing flag are
 * shared by cornerSnapAnimation, the tile drag handler and both resize-handle handlers.
 */
package ru.garsario.garsario.feature.calls.screen

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.VectorConverter
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.times
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon
import org.webrtc.EglBase
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Upper bound for the avatar size in DirectAudioStage, and the fixed avatar size when the main
 * video has no video.
 */
private val DIRECT_AVATAR = 164.dp

/** Аудио личного звонка: аватар собеседника по центру области над bottomInset,
 *  при необходимости — подпись «микрофон выключен». */
@Composable
fun DirectAudioStage(
    name: String,
    avatarUrl: String?,
    calling: Boolean,
    dim: Boolean,
    peerMuted: Boolean,
    bottomInset: Dp,
    modifier: Modifier = Modifier,
    userId: String? = null,
) {
    BoxWithConstraints(modifier) {
        // This is the height left above the inset. It is clamped at zero so that height() never
        // gets a negative value when the inset is taller than the box.
        val usable = (maxHeight - bottomInset).coerceAtLeast(0.dp)
        // The avatar takes the smallest of 164dp, 55% of the usable height and half the width, but
        // never less than 64dp. Example: width 300dp and usable height 400dp give min(164, 220,
        // 150) = 150dp.
        val avatar = minOf(DIRECT_AVATAR, usable * 0.55f, maxWidth * 0.5f).coerceAtLeast(64.dp)
        // The alpha applies to the whole column, so the muted caption dims together with the
        // avatar.
        Column(
            Modifier
                .fillMaxWidth()
                .height(usable)
                .alpha(if (dim) 0.38f else 1f),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The halo is active only while `calling` is true.
            PendingHalo(active = calling, spread = 0.45f, periodMs = 2600) {
                CallAvatar(name, avatarUrl, avatar, userId = userId)
            }
            // The spacer is added only together with the caption, so an unmuted peer leaves the
            // avatar alone and centred.
            if (peerMuted) {
                Spacer(Modifier.height(18.dp))
                PeerMutedLine()
            }
        }
    }
}

/** Подпись под аватаром: «[микрофон зачёркнут] Микрофон собеседника выключен». */
@Composable
private fun PeerMutedLine() {
    // The scrim behind the row keeps the white text readable over any background.
    Row(
        Modifier
            .background(CallColors.labelScrim, RoundedCornerShape(14.dp))
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has a null description because the text next to it already carries the meaning.
        Icon(XionIcons.micOff, null, Modifier.size(20.dp), Color.White)
        Spacer(Modifier.width(6.dp))
        Text(
            "Микрофон собеседника выключен",
            color = Color.White,
            fontSize = 16.sp,
            textAlign = TextAlign.Center,
        )
    }
}

/** Распределение ролей для 1-на-1: без видео local → remote на весь экран;
 *  с видео local → remote главный или (после обмена местами) local главный. */
fun directVideoRoles(local: CallTile, remote: CallTile, swapped: Boolean): DirectVideoRoles =
    if (!local.showsVideo) {
        // Without local video there is no PiP at all, and `swapped` is ignored. The remote tile
        // stays the main view even if `swapped` is true.
        DirectVideoRoles(main = remote, pip = null)
    } else if (swapped) {
        DirectVideoRoles(main = local, pip = remote)
    } else {
        DirectVideoRoles(main = remote, pip = local)
    }

/** Основной видеоэкран: видео плитки или, если видео нет, её аватар. */
@Composable
fun DirectVideoMain(
    tile: CallTile,
    egl: EglBase.Context?,
    dim: Boolean,
    modifier: Modifier = Modifier,
) {
    val track = tile.track
    Box(
        modifier
            .background(CallColors.background)
            .alpha(if (dim) 0.38f else 1f),
        contentAlignment = Alignment.Center,
    ) {
        // All three conditions must hold for video to render. If any one fails, the avatar is
        // shown instead.
        if (tile.showsVideo && egl != null && track != null) {
            // The key ties the video view's identity to the tile id and to the "main" slot.
            // Switching tiles therefore recreates CallVideo instead of reusing the old one.
            key(tile.id, "main") {
                CallVideo(
                    track, egl, tile.mirror,
                    overlay = false, Modifier.fillMaxSize(),
                    fit = tile.screenSharing,
                )
            }
        } else {
            // Нет видео — аватар.
            CallAvatar(tile.name, tile.avatarUrl, DIRECT_AVATAR, userId = tile.userId)
        }
    }
}

/**
 * Gap in dp between the PiP and the edges of the free area. It is converted to pixels inside
 * DirectPip.
 */
internal val PIP_MARGIN = 12.dp

/** PiP личного видеозвонка: перетаскивается между 4 углами, тап меняет местами
 *  с основным видео, ширина 80…220dp меняется ручками в углах и сохраняется
 *  через rememberSaveable. */
@Composable
fun DirectPip(
    tile: CallTile,
    egl: EglBase.Context?,
    bottomInset: Dp,
    onSwap: () -> Unit,
    onSwitchCamera: () -> Unit,
    modifier: Modifier = Modifier,
) {
    BoxWithConstraints(modifier) {
        val density = LocalDensity.current
        // Holds the requested width in dp as a float, 96 by default, and survives configuration
        // changes. The value is clamped where it is read, not where it is stored.
        val baseW = rememberSaveable { mutableFloatStateOf(96f) }
        // Ширина ограничена и шириной, и высотой свободной области (пропорция 96:136).
        val maxW = this.maxWidth.value
        val maxH = this.maxHeight.value
        // Subtracting 24 leaves room for two 12dp margins. The result is at least 1 so the bound
        // stays positive.
        val aw = (maxW - 24f).coerceAtLeast(1f)
        // Available height also excludes the bottom inset.
        val ah = (maxH - bottomInset.value - 24f).coerceAtLeast(1f)
        // The width is capped at 220, at the horizontal room, and at the vertical room converted
        // through 96:136. Example: 360×640 with a 100 inset gives aw 336 and ah 516 (about 364 as
        // a width), so hi = 220. A 300-high area gives ah 176, so hi ≈ 124.
        val hi = min(220f, min(aw, ah * 96f / 136f))
        // lo never exceeds hi, because coerceIn throws when its minimum is greater than its
        // maximum.
        val lo = min(80f, hi)
        val w = baseW.floatValue.coerceIn(lo, hi)
        val wDp = w.dp
        // The height follows the 96:136 ratio. A width of 96 gives 136dp, and a width of 220 gives
        // about 311.7dp.
        val hDp = (136f / 96f) * wDp
        val margin = with(density) { PIP_MARGIN.toPx() }
        // This x in pixels puts the tile's right edge one margin from the edge of the area. It is
        // at least the margin, so on tiny areas the right corners collapse onto the left ones.
        val maxX = (with(density) { (maxW - w).dp.toPx() } - margin).coerceAtLeast(margin)
        // Same idea vertically: the tile's bottom edge sits one margin above the inset.
        val maxY = (with(density) { (maxH - bottomInset.value - hDp.value).dp.toPx() } - margin)
            .coerceAtLeast(margin)
        // Index order is 0 top-right, 1 top-left, 2 bottom-right, 3 bottom-left. The default index
        // 0 is top-right.
        val corners = listOf(
            Offset(maxX, margin), Offset(margin, margin),
            Offset(maxX, maxY), Offset(margin, maxY),
        )
        // The corner index is saved across recreation and is changed by both kinds of drag
        // handler.
        val corner = rememberSaveable { mutableIntStateOf(0) }
        var cornerIdx by corner
        // The position is only remembered, not saved, so it starts at the corner 0 position. The
        // LaunchedEffect below then works from the saved index.
        val pipPos = remember { Animatable(corners[0], Offset.VectorConverter) }
        val scope = rememberCoroutineScope()
        // Актуальные углы для обработчиков жестов, которые не перезапускаются при их смене.
        val currentCorners = rememberUpdatedState(corners)
        // `dragging` delegates to this same state. Reading it makes the flag a key of the
        // LaunchedEffect, so the effect restarts when a resize starts or ends.
        val resizing = remember { mutableStateOf(false) }
        var dragging by resizing
        // The effect restarts, cancelling the previous run, when the corner list changes (new
        // size, rotation, new width), when the index changes, or when the flag flips. The lists
        // are compared by equals, so an identical recomputation does not restart it.
        LaunchedEffect(corners, cornerIdx, dragging) {
            cornerSnapAnimation(pipPos, corners, resizing, corner)
        }

        val track = tile.track
        // The same condition as the video branch below. It also decides whether the camera switch
        // button appears.
        val videoPip = tile.showsVideo && egl != null && track != null
        // Because pointerInput(Unit) never restarts, it reaches the current corners only through
        // currentCorners. A tap on the tile goes to onSwap through clickable.
        Box(
            Modifier
                .offset {
                    // Reading pipPos inside the offset lambda moves the tile during placement, so
                    // animation frames need no recomposition.
                    IntOffset(
                        pipPos.value.x.roundToInt(),
                        pipPos.value.y.roundToInt(),
                    )
                }
                .size(wDp, hDp)
                .clip(RoundedCornerShape(12.dp))
                .background(CallColors.tile)
                .border(1.dp, Color.White.copy(alpha = 0.35f), RoundedCornerShape(12.dp))
                .pointerInput(Unit) { directPipDragHandler(pipPos, scope, currentCorners, corner) }
                .clickable(
                    role = Role.Button,
                    onClickLabel = "поменять местами",
                    onClick = onSwap,
                )
                .semantics {
                    // Screen readers hear "your camera" for the local tile and the participant's
                    // name otherwise.
                    contentDescription = if (tile.isLocal) "Ваша камера" else tile.name
                },
            contentAlignment = Alignment.TopStart,
        ) {
            // The "pip" key keeps this video view separate from the one under the "main" key.
            if (tile.showsVideo && egl != null && track != null) {
                key(tile.id, "pip") {
                    CallVideo(
                        track, egl, tile.mirror,
                        overlay = true, Modifier.fillMaxSize(),
                        fit = tile.screenSharing,
                    )
                }
            } else {
                // Нет видео — аватар по центру плитки.
                CallAvatar(
                    tile.name, tile.avatarUrl, 56.dp,
                    Modifier.align(Alignment.Center),
                    userId = tile.userId,
                )
            }
            // Своя камера: кнопка переключения фронт/тыл.
            if (tile.isLocal && videoPip && !tile.screenSharing) {
                // The switch button appears only for your own camera with real video shown, and
                // not while screen sharing.
                SwitchCameraButton(onSwitchCamera, Modifier.align(Alignment.BottomEnd))
            }
            // Ручки ресайза в двух углах со своим перехватчиком drag.
            listOf(Alignment.BottomStart to false, Alignment.TopEnd to true).forEach { (align, plus) ->
                Box(
                    Modifier
                        .align(align)
                        .size(40.dp)
                        .background(Color.Black.copy(alpha = 0.32f), RoundedCornerShape(topStart = 16.dp))
                        .pointerInput(
                            density, hi, plus,
                            block = DirectPipDragHandler(
                                resizing, currentCorners, pipPos, corner, plus, hi, density, scope, baseW, maxW, maxH,
                                bottomInset.value,
                            ),
                        )
                        .semantics {
                            // Each handle restarts its handler when density, hi or plus changes.
                            // plus is true for the top-right handle and false for the bottom-left
                            // one, and only the spoken label differs here.
                            contentDescription = if (plus) "Изменить размер видео: справа сверху"
                            else "Изменить размер видео: слева снизу"
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    // Диагональная двусторонняя стрелка.
                    Canvas(Modifier.size(18.dp)) {
                        // The arrow runs from a at (25%, 75%) to b at (80%, 20%). On the 18dp
                        // canvas that is about (4.5, 13.5) to (14.4, 3.6) dp.
                        val s = size.width
                        val h = size.height
                        val sw = 2.dp.toPx()
                        val a = Offset(s * 0.25f, h * 0.75f)
                        val b = Offset(s * 0.80f, h * 0.20f)
                        drawLine(Color.White, a, b, sw)
                        // The head at a is a stroke up to 35% of the height plus a stroke right to
                        // 65% of the width.
                        drawLine(Color.White, a, Offset(a.x, h * 0.35f), sw)
                        drawLine(Color.White, a, Offset(s * 0.65f, a.y), sw)
                        // The head at b is a stroke down to 60% of the height plus a stroke left
                        // to 40% of the width.
                        drawLine(Color.White, b, Offset(b.x, h * 0.60f), sw)
                        drawLine(Color.White, b, Offset(s * 0.40f, b.y), sw)
                    }
                }
            }
        }
    }
}

/** Баннер удержания звонка. */
@Composable
fun HoldBanner(mine: Boolean, group: Boolean, modifier: Modifier = Modifier) {
    // One shape is shared by the background and the border so that their corners line up.
    val shape = RoundedCornerShape(14.dp)
    Row(
        modifier
            .fillMaxWidth()
            .background(CallColors.holdBanner, shape)
            .border(1.dp, CallColors.holdBannerBorder, shape)
            .padding(horizontal = 14.dp, vertical = 10.dp)
            .semantics(mergeDescendants = true) {
                // Merged descendants plus a polite live region make screen readers announce the
                // banner's combined text when it changes, without interrupting speech already in
                // progress.
                liveRegion = LiveRegionMode.Polite
            },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(XionIcons.pause, null, Modifier.size(26.dp), CallColors.holdText)
        Spacer(Modifier.width(10.dp))
        // weight(1f) gives the text column all the width left after the icon and spacer.
        Column(Modifier.weight(1f)) {
            // The title depends on both `mine` and `group`, while the hint below depends only on
            // `mine`.
            Text(
                CallTexts.holdBanner(mine, group),
                color = CallColors.holdText,
                fontSize = 18.sp,
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                CallTexts.holdHint(mine),
                color = Color.White.copy(alpha = 0.8f),
                fontSize = 15.sp,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}
