/*
 * Shows a full-screen dialog about one message: a preview of its bubble and tick, then the
 * delivery and read status. MessageInfoScreen chooses what to show from MessageInfoUi. While the
 * info is missing it shows a loading or error note. A direct chat gets two time lines. A group
 * gets read, delivered-only and pending member sections. BubbleColors, the zone and a single `now`
 * pass down to every row, so all relative times in one frame use the same reference instant.
 * Nothing is remembered here: each recomposition rebuilds the list from the parameters.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.time.Instant
import java.time.ZoneId
import ru.garsario.garsario.core.theme.LocalAppPalette
import ru.garsario.garsario.core.util.RuFormats
import ru.garsario.garsario.feature.chats.data.ChatMessage
import ru.garsario.garsario.feature.chats.data.MessageInfo
import ru.garsario.garsario.ui.avatar.UserAvatar
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.IconButton
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.Surface

/**
 * «Сведения о сообщении»: полноэкранный [Dialog] с превью пузыря и статусами
 * доставки и прочтения. Закрытие — кнопка «назад» или системный back.
 */
@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
internal fun MessageInfoScreen(
    ui: MessageInfoUi,
    colors: BubbleColors,
    zone: ZoneId,
    now: Instant,
    onClose: () -> Unit,
) {
    // usePlatformDefaultWidth = false lets the dialog span the whole screen width, and
    // decorFitsSystemWindows = false lets it draw under the system bars.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            // The status and navigation bar paddings are needed because the dialog draws under the
            // system bars, so without them the app bar and last rows would sit beneath the bars.
            Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()) {
                TopAppBar(
                    title = { Text("Сведения о сообщении") },
                    navigationIcon = { IconButton(onClose) { Icon(XionIcons.back, contentDescription = "Назад") } },
                    colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.surface),
                )
                LazyColumn(Modifier.fillMaxSize()) {
                    // The preview is always the first item, even while loading or after an error;
                    // BubblePreview then falls back to a single Sent tick.
                    item { BubblePreview(ui.message, ui.info, colors, zone) }
                    val info = ui.info
                    // Branch order matters: the error case is tested before plain loading, so a
                    // failed load with no info shows the failure note. After both null checks,
                    // `info` is smart-cast to non-null for the later branches.
                    when {
                        info == null && ui.error -> item { Note("Не удалось загрузить сведения о сообщении") }
                        info == null -> item { Note("Загружаем…") }
                        info.direct -> item { DirectInfo(info, colors, zone, now) }
                        else -> {
                            val read = info.read; val delivered = info.deliveredOnly
                            item { SectionTitle("Прочитано", read = true, colors = colors) }
                            // `exact` decides how an empty list is explained: with complete data
                            // it reads as nobody yet, otherwise as data that is not available
                            // until the server updates.
                            if (read.isEmpty()) item {
                                Note(if (info.exact) "Пока никто" else "Станет видно после обновления сервера")
                            }
                            // Keys are prefixed per section so the same userId in two sections
                            // still yields distinct LazyColumn keys. The same userId twice within
                            // one list would still collide, and LazyColumn rejects duplicate keys.
                            items(read, key = { "r" + it.userId }) { MemberRow(it, it.readAt, zone, now) }
                            item { SectionTitle("Доставлено", read = false, colors = colors) }
                            // Explanation for an empty delivered-only list, e.g. read = [A] and
                            // pending = [] gives "Все прочитали", while read = [] and pending =
                            // [B] gives "Пока никому"; non-exact data overrides both.
                            if (delivered.isEmpty()) item {
                                Note(
                                    when {
                                        !info.exact -> "Станет видно после обновления сервера"
                                        read.isNotEmpty() && info.pending.isEmpty() -> "Все прочитали"
                                        else -> "Пока никому"
                                    },
                                )
                            }
                            items(delivered, key = { "d" + it.userId }) { MemberRow(it, it.deliveredAt, zone, now) }
                            // The pending section appears only when someone is pending, and its
                            // title has no tick because `read` is null.
                            if (info.pending.isNotEmpty()) {
                                item { SectionTitle("Ещё не доставлено", read = null, colors = colors) }
                                // A null time makes MemberRow show the name alone.
                                items(info.pending, key = { "p" + it.userId }) { MemberRow(it, null, zone, now) }
                            }
                        }
                    }
                }
            }
        }
    }
}

/** Превью пузыря: тот же цвет и тик, реальные состояние и время. */
@Composable
private fun BubblePreview(message: ChatMessage, info: MessageInfo?, colors: BubbleColors, zone: ZoneId) {
    // With no info yet the tick defaults to Sent, so the preview shows a single tick until
    // deliveryOf can be computed.
    val delivery = info?.let { MessageInfoRules.deliveryOf(it) } ?: Delivery.Sent
    // CenterEnd and the mine* colours draw the preview as the user's own outgoing bubble.
    Box(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 16.dp), contentAlignment = Alignment.CenterEnd) {
        Column(
            Modifier
                .widthIn(max = 320.dp)
                .background(colors.mineBackground, RoundedCornerShape(16.dp))
                .padding(horizontal = 12.dp, vertical = 8.dp),
        ) {
            // Long texts are cut at eight lines with an ellipsis so the preview cannot push the
            // status list off screen.
            Text(
                text = MessageInfoRules.previewText(message),
                color = colors.mineText,
                style = MaterialTheme.typography.bodyLarge,
                overflow = TextOverflow.Ellipsis,
                maxLines = 8,
            )
            Row(Modifier.align(Alignment.End), verticalAlignment = Alignment.CenterVertically) {
                Text(RuFormats.messageTime(message.createdAt, zone), color = colors.mineMeta, style = MaterialTheme.typography.labelMedium)
                Spacer(Modifier.width(3.dp))
                // Sent gives a single check and any other state a double check. Only Read switches
                // the tint to colors.read, so Delivered is a double check in mineTick.
                Icon(
                    imageVector = if (delivery == Delivery.Sent) XionIcons.done else XionIcons.doneAll,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = if (delivery == Delivery.Read) colors.read else colors.mineTick,
                )
            }
        }
    }
}

/** Личный чат: вместо списка участников — две строки времени. */
@Composable
private fun DirectInfo(info: MessageInfo, colors: BubbleColors, zone: ZoneId, now: Instant) {
    // Only the first member is used. With an empty list, `m` is null and both lines show a dash.
    val m = info.members.firstOrNull()
    Column(Modifier.fillMaxWidth()) {
        TimeLine("Прочитано", m?.readAt, read = true, colors, zone, now)
        HorizontalDivider()
        TimeLine("Доставлено", m?.deliveredAt, read = false, colors, zone, now)
        if (!info.exact) Note("Время приблизительное — точное появится после обновления сервера")
    }
}

/** Строка с галочкой, заголовком и временем события; без времени показывается «—». */
@Composable
private fun TimeLine(label: String, at: Instant?, read: Boolean, colors: BubbleColors, zone: ZoneId, now: Instant) {
    // A dash stands in whenever no time is available, so the row keeps its height and layout.
    val time = if (at == null) "—" else MessageInfoRules.whenLabel(at, now, zone) ?: "—"
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 64.dp)
            .padding(horizontal = 16.dp, vertical = 10.dp)
            .clearAndSetSemantics { contentDescription = "$label: ${if (at == null) "ещё нет" else time ?: "ещё нет"}" },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TickIcon(read, colors)
        Spacer(Modifier.width(12.dp))
        Column {
            Text(label, style = MaterialTheme.typography.titleMedium)
            Text(time, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/** Заголовок раздела; галочка перед ним — только если задан [read]. */
@Composable
private fun SectionTitle(label: String, read: Boolean?, colors: BubbleColors) {
    Row(
        Modifier.fillMaxWidth().padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null `read` omits the tick and its spacer entirely; only the pending section uses
        // this.
        if (read != null) {
            TickIcon(read, colors)
            Spacer(Modifier.width(8.dp))
        }
        Text(
            label,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.titleSmall,
        )
    }
}

/**
 * Двойная галочка, цвет которой считается от фона экрана: прочитано — [ChatColors.tickRead],
 * доставлено — [ChatColors.tick] от onSurfaceVariant, доведённого до контраста 3:1 с фоном.
 */
@Composable
private fun TickIcon(read: Boolean, colors: BubbleColors) {
    // The colour is computed against the screen background, not the bubble, because these ticks
    // sit on the dialog surface. Luminance below 0.5 counts as a dark theme for tickRead.
    val read01 = MaterialTheme.colorScheme.background
    val isDark = read01.luminance() < 0.5f
    val palette = LocalAppPalette.current
    val tint = if (read) ChatColors.tickRead(palette, read01, isDark) else {
        val supportRole = ChatColors.toneWithContrast(MaterialTheme.colorScheme.onSurfaceVariant, read01, 3.0)
        ChatColors.tick(palette, read01, supportRole)
    }
    Icon(XionIcons.doneAll, contentDescription = null, modifier = Modifier.size(22.dp), tint = tint)
}

/** Строка участника: аватар, имя и время. */
@Composable
private fun MemberRow(member: MessageInfo.Member, at: Instant?, zone: ZoneId, now: Instant) {
    Row(
        Modifier.fillMaxWidth().heightIn(min = 64.dp).padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The avatar receives the userId as well as the URL and name.
        UserAvatar(member.avatarUrl, member.name, size = 44.dp, userId = member.userId)
        Column(Modifier.weight(1f)) {
            Text(
                text = member.name.ifEmpty { "Участник" },
                style = MaterialTheme.typography.bodyLarge,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // Rows without a time, such as pending members, skip the second line, leaving just the
            // name.
            if (at != null) {
                Text(
                    MessageInfoRules.whenLabel(at, now, zone),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}

/** Серая поясняющая подпись. */
@Composable
private fun Note(text: String) {
    // Uses the same horizontal inset as the rows so explanatory notes line up with names and
    // section titles.
    Text(
        text,
        Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
    )
}
