package ru.garsario.garsario.feature.chats.ui.media.voice

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.garsario.garsario.core.util.RuFormats
import ru.garsario.garsario.feature.chats.data.Attachment
import ru.garsario.garsario.feature.chats.ui.media.MediaRules
import ru.garsario.garsario.feature.chats.ui.media.common.LocalVoiceListenedColor
import ru.garsario.garsario.feature.chats.ui.media.common.playbackUri
import ru.garsario.garsario.feature.chats.ui.media.common.quickTapAt
import ru.garsario.garsario.feature.chats.ui.media.common.rememberChatMedia
import ru.garsario.garsario.ui.avatar.UserAvatar
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.IconButton

// Voice message bubble: play button, waveform with duration below it, and a
// slot showing the sender avatar or, while this note is loaded in the player,
// the playback speed chip.
@Composable
fun VoiceNote(att: Attachment, modifier: Modifier = Modifier, listened: Boolean = false, onPlayStarted: () -> Unit = {}, senderName: String = "", senderAvatar: String? = null, playbackKey: String = att.url, senderId: String? = null) {
    val player = rememberChatMedia().voicePlayer()
    val s by player.state.collectAsStateWithLifecycle()
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Prefer the local voice key; fall back to the playback key.
    val key = att.localVoiceKey103 ?: playbackKey
    // Notify once this note actually plays, unless the player chained into it.
    val onPlayNow = rememberUpdatedState(onPlayStarted)
    // Keyed on both values, so the effect runs again whenever this note goes from not playing to
    // actually playing, including a resume after pause.
    LaunchedEffect(s.key, s.actualPlaying) {
        if (s.key == key && s.actualPlaying && !player.isChained(key)) onPlayNow.value()
    }

    // Does nothing when the attachment has no playback URI.
    fun toggle() {
        att.playbackUri()?.let { player.toggle(key, it, lifecycle) }
    }
    fun seek(f: Double) {
        // Uses the player's duration only when this note is loaded and that duration is known.
        // Otherwise it uses the attachment's duration, or 0 when that is missing.
        att.playbackUri()?.let { uri -> player.seek(key, uri, f, if (s.key == key && s.durationMs > 0) s.durationMs else att.durationMs ?: 0L, lifecycle) }
    }

    VoiceNoteContent(att, s, senderName, senderAvatar, listened, modifier, onToggle = ::toggle, onSeek = ::seek, onSpeed = player::cycleSpeed, playbackKey = key, senderId = senderId)
}

@Composable
fun VoiceNoteContent(att: Attachment, st: VoicePlayer.State, senderName: String, senderAvatar: String?, listened: Boolean, modifier: Modifier = Modifier, onToggle: () -> Unit, onSeek: (Double) -> Unit, onSpeed: () -> Unit, playbackKey: String = att.url, senderId: String? = null) {
    // Bars are recomputed only when the URL or the waveform data changes.
    val bars = remember(att.url, att.waveform) { MediaRules.barsFor(att) }
    // True only while the shared player holds this note's key.
    val ownState = st.key == playbackKey
    var duration = if (ownState && st.durationMs > 0) st.durationMs else att.durationMs ?: 0L
    // Notes that are not loaded show no position.
    val current = if (ownState) st.positionMs else 0L
    // Seek preview (scrub UX): while the finger drags, the waveform and the
    // duration counter follow the drag position, not the real playback position.
    var previewFrac by remember(playbackKey) { mutableStateOf<Double?>(null) }
    // While scrubbing, the drag fraction replaces the real playback progress.
    val progress = previewFrac ?: MediaRules.playbackProgress(current, duration)
    // The counter shows a position, not the total: while scrubbing it is the duration scaled by
    // the drag fraction (60000 ms at 0.25 shows 15000 ms), and for the loaded note it is the
    // current position. It shows the full duration only for other notes.
    previewFrac?.let { duration = (duration * it).toLong() } ?: run { if (ownState) duration = current }
    val playing = ownState && st.playing
    // A failure is reported only once the player has moved off this note while its failedKey still
    // names it.
    val failed = !ownState && st.failedKey == playbackKey
    // Listened notes use the listened accent for the idle play icon.
    val tint = LocalContentColor.current
    val accent = if (listened) LocalVoiceListenedColor.current else tint
    // The speed slot is sized from the "1.5" speed label.
    val chipText = VoiceSpeeds.label(1.5f)
    val textMeasurer = rememberTextMeasurer()
    val chipStyle = MaterialTheme.typography.labelLarge
    val measuredChip = textMeasurer.measure(chipText, chipStyle, maxLines = 1).size
    // The chip text has 10dp padding on each side, so 22dp leaves 2dp of slack. The slot is never
    // narrower than 52dp.
    val chipWMin = with(LocalDensity.current) { (measuredChip.width.toDp() + 22.dp).coerceAtLeast(52.dp) }
    // The chip is at least 48dp tall so it stays a full touch target.
    val chipHMin = with(LocalDensity.current) { (measuredChip.height.toDp() + 10.dp).coerceAtLeast(48.dp) }

    // Capped at 280dp, otherwise takes the full available width.
    Row(modifier = modifier.widthIn(max = 280.dp).fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // Play/pause button; shows a spinner while playback is buffering.
        IconButton(onToggle, Modifier.size(48.dp), colors = IconButtonDefaults.iconButtonColors(contentColor = if (playing) tint else accent)) {
            if (playing && st.buffering) CircularProgressIndicator(modifier = Modifier.size(30.dp), strokeWidth = 3.dp, color = tint)
            else Icon(if (playing) XionIcons.pause else XionIcons.playArrow, if (playing) "Пауза" else "Воспроизвести", Modifier.size(38.dp), tint = if (playing) tint else accent)
        }
        Spacer(Modifier.width(6.dp))
        // Waveform and duration take the remaining width.
        Column(modifier = Modifier.weight(1f)) {
            val wfSemantics = Modifier.fillMaxWidth().height(48.dp).semantics(mergeDescendants = false) { contentDescription = MediaRules.label(att) }
            Waveform(bars, progress, accent, LocalVoiceListenedColor.current, onSeek = onSeek, onScrub = { previewFrac = it }, modifier = wfSemantics)
            Spacer(Modifier.height(2.dp))
            // Duration (or scrub position / error) under the waveform, with tabular digits.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(text = if (failed) "Не удалось воспроизвести" else RuFormats.voiceDuration(duration), color = tint, maxLines = 1, style = MaterialTheme.typography.labelMedium.copy(fontFeatureSettings = "tnum"))
            }
        }
        Spacer(Modifier.width(4.dp))
        // Fixed-size slot: speed chip for the loaded note, otherwise the sender
        // avatar with a mic badge.
        Box(modifier = Modifier.width(chipWMin).height(maxOf(chipHMin, 56.dp)), contentAlignment = Alignment.Center) {
            if (ownState) {
                // Tap cycles the playback speed.
                Box(modifier = Modifier.fillMaxWidth().height(chipHMin).clickable(onClickLabel = "Изменить скорость воспроизведения", onClick = onSpeed).semantics(mergeDescendants = false) { contentDescription = "Скорость ${VoiceSpeeds.label(st.speed)}" }, contentAlignment = Alignment.Center) {
                    Text(text = VoiceSpeeds.label(st.speed), modifier = Modifier.background(tint.copy(alpha = .12f), RoundedCornerShape(24.dp)).padding(horizontal = 10.dp, vertical = 4.dp), color = tint, maxLines = 1, style = MaterialTheme.typography.labelLarge)
                }
            } else {
                UserAvatar(senderAvatar, senderName, 44.dp, userId = senderId)
                Icon(XionIcons.mic, if (listened) "Прослушано" else "Голосовое сообщение", Modifier.align(Alignment.BottomStart).size(20.dp), tint = accent)
            }
        }
    }
}

// Bar waveform: played bars in full colour, the rest translucent, plus a thumb
// at the current position. Tap seeks, horizontal drag scrubs and seeks on release.
@Composable
private fun Waveform(bars: List<Double>, progress: Double, color: Color, thumbColor: Color, onSeek: (Double) -> Unit, onScrub: (Double?) -> Unit, modifier: Modifier) {
    // pointerInput(Unit) is never restarted, so the gesture callbacks read the
    // latest lambdas through updated state.
    val onSeekNow = rememberUpdatedState(onSeek)
    val onScrubNow = rememberUpdatedState(onScrub)
    // A quick tap seeks straight to the tapped fraction of the width.
    Box(modifier = modifier.quickTapAt { x, w -> onSeekNow.value(MediaRules.seekFraction(x, w)) }.pointerInput(Unit) {
        // During a drag only the preview follows the finger; the player seeks
        // once when the drag ends.
        var frac = 0.0
        detectHorizontalDragGestures(
            onDragStart = { o -> frac = MediaRules.seekFraction(o.x, size.width.toFloat()); onScrubNow.value(frac) },
            onDragEnd = { onScrubNow.value(null); onSeekNow.value(frac) },
            onDragCancel = { onScrubNow.value(null) },
            onHorizontalDrag = { c, _ -> c.consume(); frac = MediaRules.seekFraction(c.position.x, size.width.toFloat()); onScrubNow.value(frac) },
        )
    }.semantics(mergeDescendants = false) {
        progressBarRangeInfo = ProgressBarRangeInfo(progress.toFloat(), 0f..1f)
        // The accessibility value is clamped to 0..1 before seeking, and the action always reports
        // itself as handled.
        setProgress { f -> onSeekNow.value(f.toDouble().coerceIn(0.0, 1.0)); true }
    }, contentAlignment = Alignment.TopStart) {
        Canvas(modifier = Modifier.fillMaxWidth().height(26.dp).align(Alignment.Center)) {
            val n = bars.size
            // With no bars nothing is drawn, which also keeps the divisions by n below from
            // running with zero.
            if (n == 0) return@Canvas
            // Horizontal inset on both sides; also the thumb radius.
            val inset = 5.dp.toPx().coerceAtMost(size.width / 2f)
            val contentW = (size.width - 2 * inset).coerceAtLeast(0f)
            // Gaps are capped at contentW / (3n), so all gaps together stay under a third of the
            // width and bars keep the rest. With 90 px and 30 bars, each gap is at most 1 px.
            val spacing = 1.2f.dp.toPx().coerceAtMost(contentW / (3f * n))
            // The bars and the n - 1 gaps together fill contentW exactly.
            val barW = ((contentW - spacing * (n - 1)) / n).coerceAtLeast(0f)
            val corner = CornerRadius(2f.dp.toPx())
            bars.forEachIndexed { i, amp ->
                val h = MediaRules.barHeightDp(amp).dp.toPx().coerceAtMost(size.height)
                val played = MediaRules.barFilled(i, n, progress)
                // Unplayed bars are drawn translucent.
                val barColor = if (played) color else color.copy(alpha = .3f)
                val x = inset + i * (barW + spacing)
                // Bars are centred vertically.
                val y = (size.height - h) / 2f
                drawRoundRect(color = barColor, topLeft = Offset(x, y), size = Size(barW, h), cornerRadius = corner)
            }
            // Thumb at the current playback position.
            drawCircle(color = thumbColor, radius = inset, center = Offset(inset + contentW * progress.toFloat(), size.height / 2f))
        }
    }
}
