/*
 * Builds the participant parts of the call screen: a notice card, a hang-up bar and an action menu
 * for one participant. Nothing here keeps state; every action leaves through a callback the caller
 * passes in. PeerNoticeCard takes its second line from CallTexts.peerNotice using the joined and
 * female flags. ParticipantSheet keeps its menu permanently expanded, so the caller shows or hides
 * it by adding or removing the composable. Every menu row goes through SheetRow, which draws a row
 * with no action as dimmed text that cannot be tapped.
 */
package ru.garsario.garsario.feature.calls.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.garsario.garsario.feature.calls.screen.link.LinkGrade
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.FloatingContextMenu103
import ru.garsario.garsario.ui.motion.Icon

/**
 * Элементы экрана звонка, связанные с участниками:
 * PeerNoticeCard — аватар, имя и «присоединился/присоединилась» под ним, плюс крестик;
 * HiddenChromeBar — круглая красная кнопка сброса и подсказка «коснитесь экрана — кнопки»;
 * ParticipantSheet — меню по нажатию на плитку участника: «Написать / Во весь экран / Профиль»,
 * действия хозяина (если переданы) и строка качества связи.
 */

@Composable
fun PeerNoticeCard(
    notice: PeerNotice,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Надпись идёт под именем строкой текста, а не плашкой; крестик закрывает карточку (onClose).
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(CallColors.sheet, RoundedCornerShape(16.dp))
            .padding(start = 12.dp, top = 8.dp, end = 0.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CallAvatar(name = notice.name, url = notice.avatarUrl, size = 40.dp, userId = notice.userId)
        Spacer(Modifier.width(12.dp))
        // Имя + «присоединился/присоединилась» — заголовок и подзаголовок; озвучиваются вежливо.
        Column(Modifier.weight(1f).semantics(mergeDescendants = true) { liveRegion = LiveRegionMode.Polite }) {
            // Together with weight(1f) on the column, the one-line ellipsis means a long name
            // shrinks into the space left after the 40dp avatar, the 12dp gap and the 48dp close
            // box, instead of pushing the close button off the card.
            Text(
                text = notice.name,
                color = Color.White,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // No maxLines is set here, so unlike the name this status text can wrap onto more
            // lines and make the card taller.
            Text(
                text = CallTexts.peerNotice(notice.joined, notice.female),
                color = CallColors.textSecondary,
                fontSize = 15.sp,
            )
        }
        // Крестик (XionIcons.close), 48dp, Role.Button, описание «Закрыть».
        Box(
            modifier = Modifier
                .size(48.dp)
                .clip(CircleShape)
                .clickable(role = Role.Button, onClick = onClose)
                .semantics { contentDescription = "Закрыть" },
            contentAlignment = Alignment.Center,
        ) { Icon(XionIcons.close, null, Modifier.size(22.dp), CallColors.textSecondary) }
    }
}

/**
 * onEndBounds defaults to a no-op, so callers that do not need the hang-up button's position can
 * leave it out.
 */
@Composable
fun HiddenChromeBar(hint: Boolean, onEnd: () -> Unit, modifier: Modifier = Modifier, onEndBounds: (Rect) -> Unit = {}) {
    Row(modifier.padding(bottom = 14.dp), verticalAlignment = Alignment.CenterVertically) {
        // The bounds are those of the 60dp square in root coordinates, reported again on every
        // layout pass that moves it. The clip comes before background and clickable, so both the
        // red fill and the touch ripple stay circular.
        Box(Modifier.size(60.dp).onGloballyPositioned { onEndBounds(it.boundsInRoot()) }.clip(CircleShape)
            .background(CallColors.hangUp)
            .clickable(role = Role.Button, onClick = onEnd).semantics { contentDescription = "Завершить звонок" },
            contentAlignment = Alignment.Center) { Icon(XionIcons.callEnd, null, Modifier.size(28.dp), Color.White) }
        // When hint is false, neither the spacer nor the label is composed, so the row is only as
        // wide as the 60dp button.
        if (hint) {
            Spacer(Modifier.width(10.dp))
            Text(
                "Коснитесь экрана — кнопки",
                Modifier.background(CallColors.labelScrim, RoundedCornerShape(18.dp)).padding(horizontal = 14.dp, vertical = 8.dp),
                color = Color.White, fontSize = 15.sp,
            )
        }
    }
}

/** Меню действий над участником: шапка с аватаром и именем, строки действий и качество связи. */
@Composable
fun ParticipantSheet(
    tile: CallTile,
    link: LinkGrade,
    onWrite: () -> Unit,
    onFullscreen: () -> Unit,
    onProfile: () -> Unit,
    onDismiss: () -> Unit,
    anchorBounds: IntRect? = null,
    // Действия хозяина — показываются удалённому участнику, только если переданы.
    onMute: (() -> Unit)? = null,
    onKick: (() -> Unit)? = null,
) {
    // expanded is fixed to true, so the menu stays up while this composable is composed; a dismiss
    // request only calls onDismiss, and the caller must remove the sheet to close it.
    FloatingContextMenu103(expanded = true, onDismissRequest = onDismiss, anchorBounds = anchorBounds) {
        Column(Modifier.fillMaxWidth().padding(bottom = 16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Шапка: аватар + крупное имя, которое автоматически ужимается, чтобы влезть в одну строку.
            Row(Modifier.padding(start = 24.dp, end = 24.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                CallAvatar(name = tile.name, url = tile.avatarUrl, size = 44.dp, userId = tile.userId)
                Spacer(Modifier.width(14.dp))
                // Step-based auto-size tries sizes from 21sp down to 9sp in 0.5sp steps, which is
                // 25 sizes, and keeps the largest one that fits on a single line. It replaces the
                // titleLarge font size. softWrap = false blocks wrapping, and the ellipsis cuts
                // the name only if even 9sp is too wide.
                BasicText(
                    text = tile.name, modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleLarge.copy(
                        color = MaterialTheme.colorScheme.onSurface,
                        fontWeight = FontWeight.SemiBold,
                    ),
                    maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false,
                    autoSize = TextAutoSize.StepBased(
                        minFontSize = 9.sp, maxFontSize = 21.sp, stepSize = 0.5.sp,
                    ),
                )
            }
            // These three rows are shown for every tile, local or remote, and their callbacks are
            // always wired.
            SheetRow(XionIcons.chat, "Написать", onWrite)
            SheetRow(XionIcons.fullscreen, "Во весь экран", onFullscreen)
            SheetRow(XionIcons.person, "Профиль", onProfile)
            // Действия хозяина — только для удалённого участника.
            if (!tile.isLocal && tile.pending == null) {
                // The outer check also hides these rows while tile.pending is non-null. Inside it,
                // each row depends only on its own callback, so a caller can offer mute without
                // kick or the other way round.
                if (onMute != null) SheetRow(XionIcons.micOff, "Выключить микрофон", onMute)
                if (onKick != null) SheetRow(XionIcons.callEnd, "Удалить из звонка", onKick)
            }
            // Качество связи с участником; строка без действия.
            SheetRow(XionIcons.signalCellularAlt, CallTexts.peerLinkLine(link), null)
        }
    }
}

/**
 * Passing a null onClick marks a row as information only. In the shown code only the link-quality
 * line does this.
 */
@Composable
private fun SheetRow(icon: ImageVector, text: String, onClick: (() -> Unit)?) {
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 64.dp)
            .then(if (onClick != null) Modifier.clickable(role = Role.Button, onClick = onClick) else Modifier)
            .padding(horizontal = 24.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, Modifier.size(28.dp), if (onClick != null) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.width(18.dp))
        // The explicit fontSize overrides the size from titleLarge: 19sp for rows with an action
        // and 17sp for the passive row, together with the dimmer onSurfaceVariant color.
        Text(text, color = if (onClick != null) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = if (onClick != null) 19.sp else 17.sp, style = MaterialTheme.typography.titleLarge)
    }
}
