package ru.garsario.garsario.feature.chats.ui.list

import ru.garsario.garsario.feature.chats.data.ChatSummary
import ru.garsario.garsario.feature.chats.ui.chat.ChatInfo

// Свайп строк списка. Чистые функции: какие кнопки под каким свайпом,
// их подписи и зелёный тон, а также пункты меню «Ещё».

/** Чаты вне архива. */
fun mainChats(personal: List<ChatSummary>): List<ChatSummary> =
    personal.filter { !it.archived }

/** Архивные чаты. */
fun archivedChats(personal: List<ChatSummary>): List<ChatSummary> =
    personal.filter { it.archived }

/**
 * Кнопки свайпа от начала строки: Прочитано/Непрочитанное и, вне архива,
 * Закрепить/Открепить.
 */
fun startSwipe(c: ChatSummary, inArchive: Boolean = false): List<SwipeKind> = buildList {
    // The button offers the opposite of the current state: an unread chat gets Read.
    add(if (c.hasUnread) SwipeKind.Read else SwipeKind.Unread)
    // Pinning is offered only outside the archive, so an archived row gets a single start button.
    if (!inArchive) add(if (c.pinned) SwipeKind.Unpin else SwipeKind.Pin)
}

/** Свайп влево (листать кнопки справа): (В архив/Из архива) + Ещё. */
fun endSwipe(inArchive: Boolean = false): List<SwipeKind> =
    listOf(if (inArchive) SwipeKind.Unarchive else SwipeKind.Archive, SwipeKind.More)

/** Полный свайп разрешён для всех кнопок, кроме звонков. */
fun swipeAllowsFull(k: SwipeKind): Boolean =
    k != SwipeKind.AudioCall && k != SwipeKind.VideoCall

/**
 * Можно ли позвонить собеседнику из самой строки списка: [myId] известен,
 * не канал, не чат с собой, не системный, не read-only, не заблокирован,
 * peerId не пустой и не свой, и [ChatInfo.canCall] разрешает звонок.
 */
fun canCallFromRow(c: ChatSummary, myId: String?): Boolean =
    myId != null
        && myId.isNotBlank()
        && c.type != "channel"
        && c.type != "self"
        && !c.isSystem
        && !c.readOnly
        && !c.peerBlocked
        && (c.peerId == null || c.peerId.isNotBlank())
        && c.peerId != myId
        && ChatInfo(c.id, chatDisplayTitle(c), c.peerId, c.type, c.systemKey, c.avatarUrl, c.familyId)
            .canCall

/** Указывают ли две версии строки на одну и ту же цель звонка. */
fun sameRowCallTarget(before: ChatSummary, after: ChatSummary): Boolean =
    before.id == after.id
        && before.peerId == after.peerId
        && before.type == after.type
        && before.familyId == after.familyId
        && before.systemKey == after.systemKey

/** Кнопки звонка в свайпе от конца строки — только если звонок из строки возможен. */
fun callEndSwipe(c: ChatSummary, myId: String?): List<SwipeKind> =
    if (canCallFromRow(c, myId)) listOf(SwipeKind.AudioCall, SwipeKind.VideoCall) else emptyList()

/** Подпись кнопки свайпа. */
fun swipeLabel(k: SwipeKind): String = when (k) {
    // This when has no else branch, so a new SwipeKind will not compile until it gets a label
    // here.
    SwipeKind.Unread -> "Непрочитанное"; SwipeKind.Read -> "Прочитано"
    SwipeKind.Pin -> "Закрепить"; SwipeKind.Unpin -> "Открепить"
    SwipeKind.More -> "Ещё"
    SwipeKind.Archive -> "В архив"; SwipeKind.Unarchive -> "Из архива"
    SwipeKind.AudioCall -> "Аудиозвонок"; SwipeKind.VideoCall -> "Видеозвонок"
}

/** Кнопки с зелёным фоном. */
fun swipeIsGreen(k: SwipeKind): Boolean =
    k == SwipeKind.Unread || k == SwipeKind.Read || k == SwipeKind.Archive || k == SwipeKind.Unarchive

// ── «Ещё» — пункты шторки ──

/** Пункты меню «Ещё»: основной блок и опасный (блокировка, удаление). */
fun moreMenu(c: ChatSummary, favorite: Boolean, allowSelect: Boolean = true): MoreMenu {
    // Items are listed in the order they appear in the menu.
    val top = buildList {
        // Select is added only when the caller allows selection; by default it is shown.
        if (allowSelect) add(MoreItem.Select)
        add(if (c.hasUnread) MoreItem.Read else MoreItem.Unread)
        // The menu decides this from the chat's own archived flag, while the swipe buttons decide
        // it from the caller's inArchive.
        add(if (c.archived) MoreItem.Unarchive else MoreItem.Archive)
        add(if (c.muted) MoreItem.Unmute else MoreItem.Mute)
        add(MoreItem.Info)
        add(if (favorite) MoreItem.FavoriteRemove else MoreItem.FavoriteAdd)
        add(MoreItem.Clear)
    }
    val danger = buildList {
        // Блокировка — только в личной переписке.
        if (c.isDirect && c.peerId != null) add(if (c.peerBlocked) MoreItem.Unblock else MoreItem.Block)
        // Delete is always added and always comes last, even when no block item is shown.
        add(MoreItem.Delete)
    }
    return MoreMenu(top, danger)
}

/**
 * Block and Unblock titles use the same display title as the row, so they match what the user sees
 * in the list.
 */
private fun who(c: ChatSummary): String = chatDisplayTitle(c)

/** Подпись пункта меню «Ещё». */
fun moreTitle(item: MoreItem, c: ChatSummary): String = when (item) {
    // This when is exhaustive like swipeLabel, so every MoreItem needs a title.
    MoreItem.Select -> "Выбрать"
    MoreItem.Unread -> "Отметить непрочитанным"
    MoreItem.Read -> "Отметить прочитанным"
    MoreItem.Archive -> "В архив"
    MoreItem.Unarchive -> "Из архива"
    MoreItem.Mute -> "Без звука"
    MoreItem.Unmute -> "Со звуком"
    MoreItem.Info -> if (c.isDirect) "Данные контакта" else "Данные группы"
    MoreItem.FavoriteAdd -> "Добавить в Избранное"
    MoreItem.FavoriteRemove -> "Убрать из Избранного"
    MoreItem.Clear -> "Очистить чат"
    MoreItem.Block -> "Заблокировать ${who(c)}"
    MoreItem.Unblock -> "Разблокировать ${who(c)}"
    MoreItem.Delete -> "Удалить чат"
}

/** Окно подтверждения для пункта; null — пункт выполняется без подтверждения. */
fun confirmFor(item: MoreItem, c: ChatSummary): Confirm? = when (item) {
    // The body text depends on isDirect: a direct chat mentions the other person, and a group chat
    // says the user stays a member.
    MoreItem.Delete -> Confirm(
        "Удалить чат?",
        if (c.isDirect)
            "Чат уйдёт из списка, а переписка пропадёт у вас. У собеседника всё останется. Если он напишет снова, чат вернётся."
        else
            "Чат уйдёт из списка, а переписка пропадёт у вас. Из группы вы не выйдете: если в ней напишут, чат вернётся.",
        "Удалить",
    )
    MoreItem.Clear -> Confirm(
        "Очистить чат?",
        "Все сообщения этого чата пропадут у вас — на этом телефоне и на других ваших. " + (
            if (c.isDirect) "У собеседника они останутся." else "У остальных участников они останутся."
            ),
        "Очистить",
    )
    // Only Block asks for confirmation. Unblock and all other unlisted items fall to else and run
    // straight away.
    MoreItem.Block -> Confirm(
        "Заблокировать ${who(c)}?",
        "Этот человек не сможет писать вам и звонить. Ему об этом не сообщат. " +
            "Разблокировать можно здесь же или в «Данных контакта».",
        "Заблокировать",
    )
    else -> null
}
