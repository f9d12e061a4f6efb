/*
 * Builds the swipe buttons for channel rows in the chat list. The start and end helpers pick
 * ChannelAction values from a ChatSummary's pinned, muted and channelOwner flags, and
 * channelSwipeButtons turns each chosen action into a SwipeButton.
 */
package ru.garsario.garsario.feature.chats.ui.list

import androidx.compose.ui.graphics.Color
import ru.garsario.garsario.feature.chats.data.ChatSummary
import ru.garsario.garsario.ui.icons.XionIcons

/** Свайпы для строк-каналов, без «прочитано»; владельцу канала «Покинуть» не предлагается. */
fun channelStartActions(c: ChatSummary): List<ChannelAction> =
    listOf(if (c.pinned) ChannelAction.Unpin else ChannelAction.Pin)

/**
 * The mute toggle always comes first. Leave is added only for non-owners, so an owned channel gets
 * one button and any other channel gets two.
 */
fun channelEndActions(c: ChatSummary): List<ChannelAction> = buildList {
    add(if (c.muted) ChannelAction.Unmute else ChannelAction.Mute)
    if (!c.channelOwner) add(ChannelAction.Leave)
}

/**
 * Buttons keep the order of kinds. Each onClick captures its own action, so one shared handler can
 * tell the buttons apart.
 */
fun channelSwipeButtons(
    kinds: List<ChannelAction>,
    action: (ChannelAction) -> Unit,
): List<SwipeButton> = kinds.map { k ->
    SwipeButton(
        label = when (k) {
            ChannelAction.Pin -> "\u0417\u0430\u043a\u0440\u0435\u043f\u0438\u0442\u044c"
            ChannelAction.Unpin -> "\u041e\u0442\u043a\u0440\u0435\u043f\u0438\u0442\u044c"
            ChannelAction.Mute -> "\u0411\u0435\u0437 \u0437\u0432\u0443\u043a\u0430"
            ChannelAction.Unmute -> "\u0421\u043e \u0437\u0432\u0443\u043a\u043e\u043c"
            ChannelAction.Leave -> "\u041f\u043e\u043a\u0438\u043d\u0443\u0442\u044c"
        },
        icon = when (k) {
            ChannelAction.Pin -> XionIcons.pushPinOutlined
            ChannelAction.Unpin -> XionIcons.pushPin
            ChannelAction.Mute -> XionIcons.notificationsOffOutlined
            ChannelAction.Unmute -> XionIcons.notificationsActiveOutlined
            ChannelAction.Leave -> XionIcons.logout
        },
        color = if (k == ChannelAction.Leave) Color(0xFFB3261E) else SwipeColors.Gray,
        onClick = { action(k) },
    )
}
