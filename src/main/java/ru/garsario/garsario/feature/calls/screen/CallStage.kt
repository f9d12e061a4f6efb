/*
 * Renders the call screen in Compose. CallStage shows either a grid of participant tiles or one
 * large focused tile with a column of small previews. Both layouts are sized from the visible
 * height, which is maxHeight minus bottomInset, using focusLayout or gridLayout. Every participant
 * is drawn through CallTileView, which picks video, a pending-invite view or an avatar, then
 * layers the name, a footer and a speaking border on top. Focus changes are only reported through
 * onFocus and onUnfocus, so the layout switches only when the caller passes a new focusedId back
 * in. Helper composables draw the voice wave, the dashed quiet line, the halo rings, avatars and
 * round buttons.
 */
package ru.garsario.garsario.feature.calls.screen

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.PathOperation
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import org.webrtc.EglBase
import ru.garsario.garsario.core.calls.engine.InvitedPeer
import ru.garsario.garsario.core.config.AppConfig
import ru.garsario.garsario.feature.calls.screen.link.initialsOf
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.rememberFloatingContextAnchor103
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin

/**
 * Сцена звонка: сетка плиток или крупный спикер с колонкой превью.
 */
@Composable
fun CallStage(
    tiles: List<CallTile>,
    focusedId: String?,
    egl: EglBase.Context?,
    onFocus: (String) -> Unit,
    onUnfocus: () -> Unit,
    onTap: (CallTile) -> Unit,
    onSwitchCamera: () -> Unit,
    onReinvite: (InvitedPeer) -> Unit,
    modifier: Modifier = Modifier,
    /**
     * Насколько снизу перекрыта сцена: раскладка строится только по
     * видимой части.
     */
    bottomInset: Dp = 0.dp,
    /** Приглушить сцену (прозрачность [DIM_ALPHA]). */
    dim: Boolean = false,
    onAnchoredTap: ((CallTile, androidx.compose.ui.unit.IntRect) -> Unit)? = null,
) {
    // BoxWithConstraints exposes maxWidth and maxHeight, which both layouts need for sizing; the
    // dim alpha applies to everything drawn inside it.
    BoxWithConstraints(
        modifier.alpha(if (dim) DIM_ALPHA else 1f),
    ) {
        // A focusedId that matches no tile gives null here, so a stale id falls back to the grid
        // instead of failing.
        val focused = focusedId?.let { id -> tiles.firstOrNull { it.id == id } }
        // Видимая часть сцены: высоту и контейнера, и спикера считаем от неё.
        val visibleHeight = (maxHeight - bottomInset).coerceAtLeast(0.dp)
        // With a single tile the grid is shown even when that tile is focused, because the preview
        // column would be empty.
        if (focused != null && tiles.size > 1) {
            // Спикер крупно, остальные — колонкой превью в правом верхнем углу.
            val previewTiles = tiles.filter { it.id != focused.id }
            // focusLayout gets the preview count and the visible height as plain dp numbers. Its
            // count can be lower than previewTiles.size, and the take below then leaves the extra
            // tiles out.
            val preview = focusLayout(previewTiles.size, visibleHeight.value)
            // The "main", "mini" and "grid" suffixes give the same participant a separate
            // composition slot for each role it can appear in.
            key(focused.id, "main") {
                // overlay = false with big = true gives the main tile the footer, the corner mask
                // over video, and the 56dp and 64dp avatar sizes.
                CallTileView(
                    tile = focused,
                    egl = egl,
                    overlay = false,
                    big = true,
                    onSwitchCamera = onSwitchCamera,
                    onReinvite = onReinvite,
                    // Клик по крупному спикеру возвращает сетку.
                    modifier = Modifier.fillMaxWidth().height(visibleHeight).clickable(
                        onClickLabel = "показать всех",
                        onClick = onUnfocus,
                    ),
                )
            }
            // Declared after the main tile, so the preview column is drawn over it in the top-end
            // corner.
            Column(
                modifier = Modifier.align(Alignment.TopEnd).padding(top = 12.dp, end = 12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Each preview is sized from preview.width and preview.height, which are dp
                // numbers; the 8dp bottom padding is applied before the size, so it adds to each
                // tile's footprint in the column.
                previewTiles.take(preview.count).forEach { tile ->
                    key(tile.id, "mini") {
                        CallTileView(
                            tile = tile,
                            egl = egl,
                            overlay = true,
                            big = false,
                            onSwitchCamera = onSwitchCamera,
                            onReinvite = onReinvite,
                            modifier = Modifier.padding(bottom = 8.dp)
                                .size(preview.width.dp, preview.height.dp)
                                // Клик по превью делает его крупным.
                                .clickable(onClickLabel = "показать крупно") {
                                    // Only the id is reported; the previews swap roles once the
                                    // caller recomposes with the new focusedId.
                                    onFocus(tile.id)
                                },
                        )
                    }
                }
            }
        } else {
            // gridLayout returns the column count, the tile width and height, and whether the grid
            // overflows, from the tile count, the full width and the visible height.
            val layout = gridLayout(tiles.size, maxWidth.value, visibleHeight.value)
            val base = Modifier.fillMaxWidth().height(visibleHeight)
            // Переполненная сетка скроллится; целиком помещающаяся — без скролла.
            val scroll = if (layout.scroll) Modifier.verticalScroll(rememberScrollState()) else Modifier
            // The 8dp padding comes after verticalScroll, so the gutter is part of the scrolled
            // content rather than a fixed frame.
            Column(
                base.then(scroll).padding(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // chunked needs layout.columns of at least 1, otherwise it throws. For example, 5
                // tiles in 2 columns give rows of 2, 2 and 1.
                tiles.chunked(layout.columns).forEach { row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        // Незаполненную строку добиваем пустышками размером плитки.
                        row.forEach { tile ->
                            key(tile.id, "grid") {
                                // A tile counts as big from BIG_TILE_H (170) upward. A tileHeight
                                // of 180 gets the large centred avatar; 160 gets the 28dp footer
                                // avatar instead.
                                GridTile(
                                    tile = tile, egl = egl, big = layout.tileHeight >= BIG_TILE_H,
                                    onTap = onTap, onFocus = onFocus, onSwitchCamera = onSwitchCamera,
                                    onReinvite = onReinvite, modifier = Modifier.size(layout.tileWidth.dp, layout.tileHeight.dp),
                                    onAnchoredTap = onAnchoredTap,
                                )
                            }
                        }
                        // The Column centres rows horizontally, so a short row without fillers
                        // would drift to the middle. For example, 7 tiles in 3 columns leave 1
                        // tile in the last row, followed by 2 Spacers.
                        repeat(layout.columns - row.size) { Spacer(Modifier.size(layout.tileWidth.dp, layout.tileHeight.dp)) }
                    }
                }
            }
        }
    }
}

/** Плитка сетки: тап открывает действия с участником, двойной тап делает её крупной. */
@Composable
private fun GridTile(
    tile: CallTile,
    egl: EglBase.Context?,
    big: Boolean,
    onTap: (CallTile) -> Unit,
    onFocus: (String) -> Unit,
    onSwitchCamera: () -> Unit,
    onReinvite: (InvitedPeer) -> Unit,
    modifier: Modifier,
    onAnchoredTap: ((CallTile, IntRect) -> Unit)?,
) {
    // Действия только для чужих плиток, уже вошедших в звонок.
    val actionable = !tile.isLocal && tile.pending == null
    // Якорь даёт границы плитки для контекстного меню.
    val anchor = rememberFloatingContextAnchor103()
    // Non-actionable tiles (the local tile and pending invitees) still respond to a double tap for
    // focus; only a single tap does nothing for them.
    CallTileView(
        tile = tile,
        egl = egl,
        overlay = false,
        big = big,
        onSwitchCamera = onSwitchCamera,
        onReinvite = onReinvite,
        modifier = modifier.then(anchor.modifier).combinedClickable(
            role = Role.Button,
            onClickLabel = if (actionable) "действия с участником" else null,
            onDoubleClick = { onFocus(tile.id) },
            onClick = {
                if (actionable) {
                    // The lambda is copied into a local val so the null check smart-casts it.
                    val wide = onAnchoredTap
                    // If the anchor has no bounds yet, the tap falls back to onTap; without
                    // onAnchoredTap every tap goes to onTap.
                    if (wide != null) anchor.bounds?.let { wide(tile, it) } ?: onTap(tile) else onTap(tile)
                }
            },
        ),
    )
}

/**
 * Плитка участника: видео, ожидание приглашённого или аватар, поверх — имя,
 * нижняя плашка и рамка говорящего.
 */
@Composable
private fun CallTileView(
    tile: CallTile,
    egl: EglBase.Context?,
    overlay: Boolean,
    big: Boolean,
    onSwitchCamera: () -> Unit,
    onReinvite: (InvitedPeer) -> Unit,
    modifier: Modifier,
) {
    // The border always exists and only its colour changes, fading over 200ms between the speaking
    // colour and transparent.
    val borderColor by animateColorAsState(
        if (tile.speaking) CallColors.speaking else Color.Transparent,
        tween(200), label = "speaking",
    )
    // Video is shown only when there is a track, showsVideo is set and an EGL context exists;
    // otherwise the pending or avatar branches below take over.
    val stageVideo = tile.track?.takeIf { tile.showsVideo && egl != null }
    val avatarSize = if (big) 56.dp else 40.dp
    // The local name is always white; other participants' names are coloured by nameColor from
    // their id.
    val textColor = if (tile.isLocal) Color.White else nameColor(tile.id)
    // A non-null pending invite marks a participant who has not joined yet; it decides between the
    // invite view and the normal footer.
    val ghost = tile.pending
    // On non-overlay tiles that show video, the corners outside the 14dp rounded rectangle are
    // also painted with the background colour after the content, in addition to the clip.
    Box(
        modifier = modifier
            .then(if (stageVideo != null && !overlay) Modifier.roundCornersOverVideo(TILE_RADIUS_DP) else Modifier)
            .clip(RoundedCornerShape(TILE_RADIUS_DP.dp))
            .background(CallColors.tile)
            // Плитка озвучивается одной фразой.
            .semantics { contentDescription = CallTexts.tileSpeech(tile) },
        contentAlignment = Alignment.TopStart,
    ) {
        // egl is checked again so it smart-casts to non-null for CallVideo.
        if (stageVideo != null && egl != null) {
            // A screen-sharing track is fitted instead of filled, and mirroring follows the tile's
            // own flag.
            CallVideo(
                track = stageVideo,
                egl = egl,
                mirror = tile.mirror,
                overlay = overlay,
                fit = tile.screenSharing,
                modifier = Modifier.fillMaxSize(),
            )
        } else if (ghost != null) {
            // Ждущий участник: аватар с ореолом и статус приглашения.
            Column(Modifier.align(Alignment.Center).padding(top = 22.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                // With spread 0.4, the rings grow from the avatar's radius to 1.4 times it; for
                // the 56dp big avatar that is 28dp to 39.2dp.
                PendingHalo(tile.pendingActive, spread = 0.4f) {
                    CallAvatar(tile.name, tile.avatarUrl, avatarSize, background = CallColors.pendingAvatar, userId = tile.userId)
                }
                Spacer(Modifier.height(6.dp))
                // Shows the invite status and the re-invite button under the avatar.
                PendingInfo(ghost, onReinvite, Modifier)
            }
        } else {
            // Small tiles without video draw no central avatar; their 28dp avatar appears in the
            // footer instead.
            if (big) CallAvatar(tile.name, tile.avatarUrl, 64.dp, Modifier.align(Alignment.Center), userId = tile.userId)
        }
        // Над видео имени нужна тень для читаемости.
        Text(
            tile.name,
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(start = 10.dp, top = 8.dp, end = 10.dp)
                // Плитку уже озвучивает её общее описание.
                .clearAndSetSemantics {},
            color = textColor,
            style = MaterialTheme.typography.titleSmall.copy(
                shadow = if (stageVideo != null) Shadow(Color.Black, Offset(0f, 1f), blurRadius = 6f) else null,
            ),
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // Only joined participants on full tiles get the footer; overlay previews show at most the
        // muted icon.
        if (ghost == null && !overlay) {
            // The footer avatar appears only on small tiles without video, because big tiles
            // already show the 64dp central avatar.
            val withAvatar = stageVideo == null && !big
            // The camera switch appears only on the local tile while it shows camera video, not
            // while screen sharing.
            val withCamera = tile.isLocal && stageVideo != null && !tile.screenSharing
            TileFooter(
                tile, withAvatar,
                // Справа оставляем место под кнопку камеры.
                Modifier.align(Alignment.BottomStart).fillMaxWidth()
                    .padding(start = 8.dp, top = 0.dp, end = if (withCamera) 52.dp else 10.dp, bottom = 8.dp),
            )
            // Кнопка камеры — только на своей плитке с камерой.
            if (withCamera) {
                // The 48dp touch target sits bottom-end, and the footer's 52dp end padding keeps
                // the footer clear of it.
                SwitchCameraButton(onSwitchCamera, Modifier.align(Alignment.BottomEnd).padding(end = 1.dp, bottom = 1.dp))
            }
        } else if (ghost == null && tile.muted) {
            // Без плашки значок выключенного микрофона — в правом нижнем углу.
            MutedIcon(Modifier.align(Alignment.BottomEnd).padding(6.dp))
        }
        // Drawn last, so the speaking border sits above the video, the name and the footer.
        Box(
            Modifier.fillMaxSize().border(
                width = 2.5.dp,
                color = borderColor,
                shape = RoundedCornerShape(TILE_RADIUS_DP.dp),
            ),
        )
    }
}

/**
 * Lays out an optional 28dp avatar, then a weighted area holding the voice wave or the dashed
 * line, then the muted icon at the end.
 */
@Composable
private fun TileFooter(tile: CallTile, showAvatar: Boolean, modifier: Modifier) {
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        if (showAvatar) {
            CallAvatar(tile.name, tile.avatarUrl, 28.dp, letters = 1, userId = tile.userId)
            Spacer(Modifier.width(8.dp))
        }
        Box(Modifier.weight(1f).height(20.dp), contentAlignment = Alignment.CenterStart) {
            // A muted participant flagged as speaking still gets the quiet line, so the wave
            // appears only when the audio is live.
            if (tile.speaking && !tile.muted) {
                // The wave has a fixed 44dp width inside the weighted box, which is aligned
                // centre-start.
                VoiceWave(
                    level = tile.level,
                    modifier = Modifier.width(44.dp).height(20.dp),
                )
            } else {
                QuietLine(Modifier.fillMaxWidth())
            }
        }
        // The icon is added after the weighted box, so the wave area shrinks to make room for it.
        if (tile.muted) { Spacer(Modifier.width(6.dp)); MutedIcon() }
    }
}

/** Значок выключенного микрофона на круглой подложке. */
@Composable
private fun MutedIcon(modifier: Modifier = Modifier) {
    // A 28dp dark circle behind an 18dp white icon; the caller's modifier supplies any placement
    // padding.
    Box(modifier.size(28.dp).background(CallColors.labelScrim, CircleShape), contentAlignment = Alignment.Center) {
        Icon(
            XionIcons.micOff,
            contentDescription = null,
            Modifier.size(18.dp),
            tint = Color.White,
        )
    }
}

/**
 * Индикатор голоса. Штрихи с фиксированной «формой» (центр выше краёв);
 * высота каждого — форма × уровень × своя волна со сдвигом фазы.
 */
@Composable
fun VoiceWave(
    level: Float,
    modifier: Modifier = Modifier,
    color: Color = Color.White,
) {
    // Phase runs linearly from 0 to 1 every 900ms and restarts, driving every bar.
    val transition = rememberInfiniteTransition(label = "wave")
    val phase by transition.animateFloat(
        initialValue = 0f, targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(900, easing = LinearEasing), RepeatMode.Restart),
        label = "wave-t",
    )
    // The level is clamped, then eased over 250ms, so sudden jumps in loudness do not snap the
    // bars.
    val smoothedLevel by animateFloatAsState(level.coerceIn(0f, 1f), tween(250, easing = LinearEasing), label = "wave-level")
    Canvas(modifier) {
        val bars = WAVE_SHAPE.size
        // Bars and gaps each take one step; for a 44-wide canvas and 5 bars, step is 4.4, so bar
        // centres fall at 4.4, 13.2, 22, 30.8 and 39.6.
        val step = size.width / (bars * 2f)
        WAVE_SHAPE.forEachIndexed { i, _ ->
            // Свой сдвиг фазы у каждого штриха, чтобы они колебались не в такт.
            val ripple = abs(sin((phase + i * 0.19f) % 1f * PI * 2.0).toFloat())
            val h = size.height * waveBar(i, smoothedLevel, ripple)
            val x = step + i * 2 * step
            // Bars are centred vertically; the round caps extend each end by half the stroke
            // width, step/2.
            val y0 = (size.height - h) / 2f
            val y1 = (size.height + h) / 2f
            drawLine(color, Offset(x, y0), Offset(x, y1), step, cap = StrokeCap.Round)
        }
    }
}

/**
 * Высота штриха [i] (доля высоты) при громкости [level] и волне [swing];
 * входы обрезаются до 0..1, при тишине остаётся пол [WAVE_MIN].
 */
internal fun waveBar(i: Int, level: Float, swing: Float): Float {
    // i must lie in 0 until WAVE_SHAPE.size. At silence the middle bar is 1.0 × 0.22 × 0.85 =
    // 0.187. For bar 0 at level 0.5 and swing 0.5: breath 0.61, factor 0.925, giving 0.45 × 0.61 ×
    // 0.925 ≈ 0.254.
    val lvl = level.coerceIn(0f, 1f)
    val wave = swing.coerceIn(0f, 1f)
    val breath = WAVE_MIN + lvl * (1f - WAVE_MIN)
    return (WAVE_SHAPE[i] * breath * (0.85f + wave * 0.15f)).coerceIn(0f, 1f)
}

/**
 * The lower bound of the loudness factor in waveBar, before the shape and swing multipliers are
 * applied.
 */
internal const val WAVE_MIN = 0.22f
// Форма волны: центр выше краёв.
private val WAVE_SHAPE = floatArrayOf(0.45f, 0.85f, 1.0f, 0.7f, 0.5f)
/**
 * Shared by the clip, the border shape and the corner mask, so all three curves line up.
 */
private const val TILE_RADIUS_DP = 14f

/** Число рисуемых штрихов волны ([VoiceWave]). */
internal val WAVE_BARS: Int get() = WAVE_SHAPE.size

/** Пунктирная линия вместо волны, когда участник не говорит. */
@Composable
private fun QuietLine(modifier: Modifier) {
    // A 2dp tall canvas with a 2dp stroke: dashes are 2dp long with 3.2dp gaps, centred
    // vertically.
    Canvas(modifier.height(2.dp)) {
        val stroke = 2.dp.toPx()
        drawLine(
            color = CallColors.quietLine,
            start = Offset(0f, size.height / 2f), end = Offset(size.width, size.height / 2f),
            strokeWidth = stroke,
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(stroke, stroke * 1.6f), 0f),
        )
    }
}

/** Закрашивает цветом [color] углы вне скруглённого прямоугольника поверх содержимого. */
internal fun Modifier.roundCornersOverVideo(radiusDp: Float, color: Color = CallColors.background): Modifier = drawWithCache {
    // drawWithCache rebuilds these paths only when the size changes; the rectangle minus the
    // rounded rectangle leaves just the four corner slivers.
    val radiusPx = Dp(radiusDp).toPx()
    val mask = Path()
    val outer = Path().apply { addRect(Rect(Offset.Zero, size)) }
    val inner = Path().apply { addRoundRect(RoundRect(Rect(Offset.Zero, size), CornerRadius(radiusPx))) }
    mask.op(outer, inner, PathOperation.Difference)
    // The content is drawn first, then the corner slivers are painted over it in the given colour.
    onDrawWithContent { drawContent(); drawPath(mask, color) }
}

/**
 * Круглый аватар: буквы имени, поверх — фото. [letters] = 1 — одна буква,
 * иначе инициалы.
 */
@Composable
fun CallAvatar(
    name: String,
    url: String?,
    size: Dp,
    modifier: Modifier = Modifier,
    background: Color = CallColors.avatar,
    letters: Int = 2,
    userId: String? = null,
) {
    // When mediaUrl returns null, no image is requested and only the letters show.
    val imageUrl = AppConfig.mediaUrl(url)
    // With one letter the text is half the avatar size, so 28dp gives 14; with initials it is 0.36
    // of the size, so 56dp gives about 20.2.
    val fontSize = with(LocalDensity.current) {
        (size * if (letters == 1) 0.5f else 0.36f).toSp()
    }
    // Буквы — подложка: загруженное фото ложится поверх них.
    Box(
        modifier.size(size).clearAndSetSemantics {},
        contentAlignment = Alignment.Center,
    ) {
        // The inner box does the circular clip and background; the outer box fixes the size and
        // removes all semantics.
        Box(
            Modifier
                .size(size)
                .clip(CircleShape)
                .background(background)
                // Аватар не озвучивается.
                .clearAndSetSemantics {},
            contentAlignment = Alignment.Center,
        ) {
            // The letters are composed first, so they stay visible under the photo until the image
            // draws over them.
            Text(
                text = if (letters == 1) tileLetter(name) else initialsOf(name),
                softWrap = false,
                maxLines = 1,
                style = TextStyle(color = Color.White, fontSize = fontSize, fontWeight = FontWeight.SemiBold),
            )
            if (imageUrl != null) {
                AsyncImage(
                    model = imageUrl,
                    contentDescription = null,
                    modifier = Modifier.matchParentSize(),
                    contentScale = ContentScale.Crop,
                )
            }
        }
    }
}

/** Статус приглашённого участника и кнопка «позвать ещё раз». */
@Composable
private fun PendingInfo(
    peer: InvitedPeer,
    onReinvite: (InvitedPeer) -> Unit,
    modifier: Modifier,
) {
    // Отказ и неответ выделяются отдельным цветом.
    val problem = peer.noAnswer || peer.declined
    // The status text is tinted with the problem colour for declined or unanswered invites, and
    // the secondary colour otherwise.
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            CallTexts.pendingLabel(peer),
            color = if (problem) CallColors.pendingProblem else CallColors.textSecondary,
            style = MaterialTheme.typography.bodyMedium,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
        )
        // A 48dp circular touch target around a 36dp visible disc; the semantics label adds the
        // peer's name.
        Box(
            Modifier
                .size(48.dp)
                .clip(CircleShape)
                .clickable(role = Role.Button) { onReinvite(peer) }
                .semantics { contentDescription = "Позвать ещё раз: " + peer.name },
            contentAlignment = Alignment.Center,
        ) {
            Box(
                Modifier.size(36.dp).background(Color.White.copy(alpha = 0.12f), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                ru.garsario.garsario.ui.motion.Icon(
                    XionIcons.refresh,
                    contentDescription = null,
                    Modifier.size(22.dp),
                    tint = Color.White,
                )
            }
        }
    }
}

/** Кнопка переключения камеры. */
@Composable
fun SwitchCameraButton(onClick: () -> Unit, modifier: Modifier) {
    // A 48dp touch target around a 34dp scrim disc, with its own spoken label.
    Box(
        modifier.size(48.dp).clip(CircleShape)
            .clickable(role = Role.Button, onClick = onClick)
            .semantics { contentDescription = "Переключить камеру" },
        contentAlignment = Alignment.Center,
    ) {
        Box(Modifier.size(34.dp).background(CallColors.labelScrim, CircleShape), contentAlignment = Alignment.Center) {
            ru.garsario.garsario.ui.motion.Icon(
                XionIcons.cameraswitch,
                contentDescription = null,
                Modifier.size(20.dp),
                tint = Color.White,
            )
        }
    }
}

/**
 * Ореол ожидания вокруг [content]: два расходящихся кольца в разных фазах.
 * При [active] = false — просто [content] без анимации.
 */
@Composable
fun PendingHalo(
    active: Boolean,
    modifier: Modifier = Modifier,
    spread: Float = 0.7f,
    periodMs: Int = 1800,
    content: @Composable () -> Unit,
) {
    // When inactive, no infinite transition is created and content is laid out plainly.
    if (!active) {
        Box(modifier, contentAlignment = Alignment.TopStart) { content() }
        return
    }
    val transition = rememberInfiniteTransition(label = "halo")
    val phase by transition.animateFloat(
        initialValue = 0f, targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(periodMs, easing = LinearEasing)),
        label = "halo-t",
    )
    Box(
        modifier.drawBehind {
            // The ring base radius is half the smaller side, so the rings start at the edge of a
            // circular content area.
            val base = minOf(size.width, size.height) / 2f
            HALO_PHASES.forEach { offset ->
                val p = (phase + offset) % 1f
                drawCircle(CallColors.halo.copy(alpha = 0.5f * (1f - p)), base * (1f + p * spread), style = Stroke(2.dp.toPx()))
            }
        },
        contentAlignment = Alignment.TopStart,
    ) {
        // The content is drawn over the rings, since drawBehind paints before it.
        content()
    }
}

/** Прозрачность приглушённой сцены. */
const val DIM_ALPHA = 0.38f
/** С этой высоты плитка сетки считается большой. */
private const val BIG_TILE_H = 170f

/** Фазовые сдвиги колец ореола. */
private val HALO_PHASES = floatArrayOf(0f, 0.5f)
