/*
 * Turns incoming push payloads into Android notifications, one per tag. Messages, missed calls and
 * other pushes are keyed by chat, so a later push replaces the earlier notification in place. Each
 * show call runs under one mutex: it reads the active notification for its tag to carry over
 * earlier lines and message IDs, builds a fresh notification, and posts it without an avatar. It
 * then loads avatars and reposts the same tag silently if that notification is still current.
 * start() must be called once to launch two collectors that cancel a chat's notifications when the
 * chat is opened or its unread count falls to zero.
 */
package ru.garsario.garsario.core.push

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import androidx.core.graphics.drawable.IconCompat
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.concurrent.atomic.AtomicBoolean
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import ru.garsario.garsario.core.sound.MessageSoundSelection
import ru.garsario.garsario.core.util.RuPlural
import ru.garsario.garsario.feature.chats.data.ChatListRepository
import ru.garsario.garsario.feature.chats.data.ChatSummary
import ru.garsario.garsario.feature.chats.data.OpenChats
import ru.garsario.garsario.feature.contacts.data.ContactNameLookup

/**
 * Caps the line history; the stored message-ID list uses the same count of 8, written as a
 * literal.
 */
const val MAX_LINES = 8

fun messageTag(chatId: String): String = "message:$chatId"

fun missedTag(chatId: String): String = "missed_call:$chatId"

/**
 * Keeps the newest MAX_LINES: eight existing lines plus "hi" drop the oldest, leaving lines two to
 * eight followed by "hi".
 */
fun appendLine(lines: List<String>, line: String): List<String> =
    (lines + line).takeLast(MAX_LINES)

// IDs of chats whose unread count went from positive to zero since the previous snapshot.
fun chatsJustRead(before: Map<String, Int>?, now: List<ChatSummary>): List<String> =
    if (before == null) {
        // No previous snapshot to compare against.
        emptyList()
    } else {
        // Chats missing from before count as 0, so a chat that is new to the list never qualifies;
        // for example, before {a:3, b:0} and now a=0, b=0, c=0 gives [a].
        now.filter { it.unread == 0 && (before[it.id] ?: 0) > 0 }.map { it.id }
    }

/**
 * Picks the first non-blank candidate, trimmed, in this order: local contact name, server sender
 * name, direct-chat title, push title. A push title equal to HEON in any case is skipped, so local
 * null, server "  ", directChat null and title "heon" yields the fixed fallback.
 */
fun messageSenderTitle086(
    local: String?,
    server: String?,
    directChat: String?,
    title: String,
): String = listOf(
    local,
    server,
    directChat,
    title.takeUnless { it.equals("HEON", ignoreCase = true) },
).firstNotNullOfOrNull { it?.takeIf(String::isNotBlank)?.trim() } ?: "Новое сообщение"

fun newMessagesLabel(n: Int): String = RuPlural.newMessages.count(n)

/**
 * Одна плашка на чат: тег берётся из `messageTag(chatId)`, id всегда `NOTIFICATION_ID`,
 * поэтому повторный `notify()` для того же чата обновляет ту же плашку на месте.
 */
@Singleton
class ChatNotifications(
    private val context: Context,
    private val channels: NotificationChannels,
    private val lookupChat: suspend (String) -> ChatSummary?,
    private val loadAvatar: suspend (String) -> Bitmap?,
    private val visibleChat: () -> String?,
    private val openChats: Flow<List<String>>,
    private val chatList: Flow<List<ChatSummary>>,
    private val scope: CoroutineScope,
    private val now: () -> Long,
    private val contactName: suspend (String) -> String? = { null },
) {
    private val nm = NotificationManagerCompat.from(context)
    // Changed only in postThenAvatar, which all three show methods call inside mutex; the value is
    // stamped into extras so the avatar repost can tell whether the active notification is still
    // the one it posted.
    private var avatarRevision = 0L // защита от race двух сообщений одного чата (см. postThenAvatar)

    private val mutex = Mutex()
    // Guards start() so the two collectors are launched only once.
    private val started = AtomicBoolean(false)

    /**
     * Повторная доставка того же messageId (последние id хранятся в extras плашки)
     * не добавляет сообщение второй раз.
     */
    suspend fun showMessage(
        m: PushMessage.ChatMessage,
        stillCurrent128: () -> Boolean = { true },
        onConsumed128: () -> Unit = {},
    ): Unit = mutex.withLock {
        // A stale request is dropped before anything is read or posted, and onConsumed128 is not
        // called in that case.
        if (!stillCurrent128()) return
        // The chat is on screen, so nothing is posted, but the push still counts as consumed.
        if (visibleChat() == m.chatId) { onConsumed128(); return }
        channels.ensure()
        val tag = messageTag(m.chatId)
        // Message IDs carried over from the active notification's extras; the list is empty when
        // there is no such notification.
        val priorIds = existingNotification(tag)?.extras
            ?.getStringArrayList("heon_message_ids128").orEmpty()
        // A redelivered ID found among the stored ones is consumed without reposting; only the
        // last eight IDs are kept, so older IDs are no longer recognised.
        if (m.messageId != null && m.messageId in priorIds) { onConsumed128(); return }
        val history = existingLines(tag)
        val lines = appendLine(history, m.body)
        // A known chat type decides directness. With no summary or no type, the push counts as
        // direct when it has no chat avatar and its sender name is missing, equals the title, or
        // the title is HEON.
        val summary = lookupChat(m.chatId)
        // После перезапуска гидрация может не успеть, поэтому старый payload остаётся fallback'ом.
        val isDirect = summary?.type?.let { it == "direct" }
            ?: (m.chatAvatarUrl == null && (m.senderName == null || m.senderName == m.title || m.title == "HEON"))
        // The chat summary's title is offered as a name candidate only in direct chats.
        val messageTitle = messageSenderTitle086(m.senderId?.let { contactName(it) }, m.senderName, summary?.title.takeIf { isDirect }, m.title)
        // Group chats get "sender · chat", so Ann in chat Team becomes "Ann · Team"; the chat part
        // falls back to the push title when no summary is found.
        val title = if (isDirect) messageTitle else "$messageTitle · ${summary?.title ?: m.title}"
        val b = NotificationCompat.Builder(context, "messages")
            .addExtras(Bundle().apply {
                // Stores recent IDs for the duplicate check: eight prior IDs plus a new one drop
                // the oldest, and a null messageId adds nothing.
                putStringArrayList("heon_message_ids128", ArrayList((priorIds + listOfNotNull(m.messageId)).takeLast(8)))
            })
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle(title)
            .setContentText(m.body)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setAutoCancel(true)
            .setWhen(now())
            .setShowWhen(true)
            .setNumber(lines.size)
            .setContentIntent(tapIntent(tag, "message", m.chatId, summary?.title ?: m.title, m.messageId))
        // Inbox style is used only for pushes that have no sender ID and at least two lines; with
        // a sender ID, decorate sets MessagingStyle instead.
        if (lines.size >= 2 && m.senderId.isNullOrBlank()) {
            val summary = newMessagesLabel(lines.size)
            b.setStyle(
                NotificationCompat.InboxStyle()
                    .setBigContentTitle(title)
                    .setSummaryText(summary)
                    .apply<NotificationCompat.InboxStyle> { lines.forEach(::addLine) },
            )
            // The plural label for the line count, for example for 3 lines, also appears as the
            // subtext.
            b.setSubText(summary)
        }
        // Up to 7 earlier messages plus the new one give at most 8 in MessagingStyle. Lines from a
        // non-MessagingStyle notification get the current time and the chat as their person.
        val recentMessages = if (m.senderId.isNullOrBlank()) emptyList() else existingNotification(tag)
            ?.let { NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(it) }
            ?.messages?.takeLast(7)
            ?: existingLines(tag).takeLast(7).map { NotificationCompat.MessagingStyle.Message(it, now(), Person.Builder().setName(summary?.title ?: m.title).build()) }
        // Called first without a bitmap so the first post already carries the conversation style;
        // postThenAvatar calls it again with the sender bitmap, which replaces the style on the
        // same builder.
        decorate(m, messageTitle, isDirect, recentMessages, b, null)
        // The large icon prefers the chat avatar URL. Otherwise a direct chat uses the sender's
        // avatar and then the summary's, and a group uses the summary's and then the sender's.
        postThenAvatar(
            tag,
            b,
            m.chatAvatarUrl ?: if (isDirect) m.senderAvatarUrl ?: summary?.avatarUrl else summary?.avatarUrl ?: m.senderAvatarUrl,
            m.senderAvatarUrl,
            { bmp -> decorate(m, messageTitle, isDirect, recentMessages, b, bmp) },
            stillCurrent128,
            onConsumed128,
        )
    }

    /** "Пропущенный звонок" — отдельный тег на чат, чтобы не затирать сообщение в том же чате. */
    suspend fun showMissedCall(m: PushMessage.MissedCall) = mutex.withLock {
        // Missed calls have no duplicate or staleness check; a push without a chat ID gets a
        // time-based tag and therefore a separate notification.
        channels.ensure()
        val tag = m.chatId?.let(::missedTag) ?: uniqueTag("missed_call")
        // The chat lookup supplies the tap title and a fallback avatar URL; it is skipped when the
        // push has no chat ID.
        val summary = m.chatId?.let { lookupChat(it) }
        val b = NotificationCompat.Builder(context, "messages")
            .setSmallIcon(android.R.drawable.sym_call_missed)
            .setContentTitle(m.title)
            .setContentText(m.body)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MISSED_CALL)
            .setAutoCancel(true)
            .setWhen(now())
            .setShowWhen(true)
            .setContentIntent(tapIntent(tag, "missed_call", m.chatId, summary?.title, null))
        postThenAvatar(tag, b, m.avatarUrl ?: summary?.avatarUrl)
    }

    /**
     * Всплывающий баннер ДО загрузки аватара (так уведомление всегда появляется, даже
     * если аватар не качается), потом ТА ЖЕ плашка по тегу получает аватар-кружок, не
     * прыгая выше в шторке (`.setOnlyAlertOnce(true)`).
     */
    private suspend fun postThenAvatar(
        tag: String,
        b: NotificationCompat.Builder,
        avatarUrl: String?,
        senderAvatarUrl: String? = null,
        decorate: ((Bitmap?) -> Unit)? = null,
        stillCurrent: () -> Boolean = { true },
        onPosted: () -> Unit = {},
    ) {
        // Checked again because the chat and contact lookups before this point can suspend.
        if (!stillCurrent()) return
        // Each post gets a new revision, and the later avatar repost goes ahead only if the active
        // notification still carries this one.
        val revision = avatarRevision + 1
        avatarRevision = revision
        b.addExtras(Bundle().apply { putLong("heon_avatar_revision", revision) })
        // Pre-O: звук назначает само уведомление, а не канал — иначе выбор звука не работает.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) b.setSound(MessageSoundSelection(context).uri())
        // The first post does not wait on avatar loading, so a slow or failing avatar does not
        // hold the notification back.
        post(tag, b.build())
        // onPosted runs once this first post returns, before any avatar is loaded.
        onPosted()
        val loaded = boundedNotificationAvatar(loadAvatar, avatarUrl)
        // When the sender URL equals the main URL, the first load is reused instead of loading the
        // same image twice.
        val senderBitmap = if (senderAvatarUrl == avatarUrl) loaded else boundedNotificationAvatar(loadAvatar, senderAvatarUrl)
        // With neither bitmap there is nothing to add, so the notification stays as first posted.
        if (loaded == null && senderBitmap == null) return
        // Не оживляем плашку, которую уже убрали или заменили более новой:
        // повторный notify создал бы призрачное уведомление.
        if (!stillCurrent() ||
            existingNotification(tag)?.extras?.getLong("heon_avatar_revision") != revision ||
            visibleChat() == tag.removePrefix("message:")
        ) return
        // Rebuilds the MessagingStyle so the sender person carries the bitmap; missed calls and
        // other pushes pass no decorate, which skips this step.
        decorate?.invoke(senderBitmap)
        if (loaded != null) b.setLargeIcon(loaded)
        // Stops the repost from playing a sound or alerting a second time.
        b.setOnlyAlertOnce(true)
        post(tag, b.build())
    }

    private fun decorate(
        message: PushMessage.ChatMessage,
        title: String,
        direct: Boolean,
        history: List<NotificationCompat.MessagingStyle.Message>,
        builder: NotificationCompat.Builder,
        sender: Bitmap?,
    ) {
        // Pushes without a sender ID keep the inbox or plain style that showMessage set.
        if (message.senderId.isNullOrBlank()) return
        val senderPerson = Person.Builder().setKey(message.senderId).setName(title)
            .apply { sender?.let { setIcon(IconCompat.createWithBitmap(it)) } }
            .build()
        // Stands for the local user as MessagingStyle's own person; only other people's messages
        // are added below.
        val me = Person.Builder().setName("Вы").setKey("self").build()
        builder.setStyle(
            NotificationCompat.MessagingStyle(me)
                .setGroupConversation(!direct)
                .apply<NotificationCompat.MessagingStyle> {
                    // Group chats take the conversation title from the push title, not from the
                    // chat summary.
                    if (!direct) setConversationTitle(message.title)
                    history.forEach(::addMessage)
                    // In groups a leading "sender: " prefix is stripped because the person already
                    // shows the name, so Ann's "Ann: hi" becomes "hi".
                    val text = if (direct || message.senderName == null) message.body else message.body.removePrefix("${message.senderName}: ")
                    addMessage(text, now(), senderPerson)
                },
        )
    }

    /** Прочие push-типы: тег по типу и чату, без чата — уникальный по времени. */
    suspend fun showOther(m: PushMessage.Other) = mutex.withLock {
        channels.ensure()
        // Chat pushes use "<type>:<chatId>", with "push" standing in for an empty type, so repeats
        // of one type in one chat replace each other.
        val tag = m.chatId?.let { "${m.type.ifEmpty { "push" }}:$it" } ?: uniqueTag(m.type.ifEmpty { "push" })
        val b = NotificationCompat.Builder(context, "messages")
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle(m.title)
            .setContentText(m.body)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setWhen(now())
            .setShowWhen(true)
            .setContentIntent(tapIntent(tag, m.type, m.chatId, null, null))
        // The chat is looked up after building only to supply a fallback avatar URL.
        val chat = m.chatId?.let { lookupChat(it) }
        postThenAvatar(tag, b, m.avatarUrl ?: chat?.avatarUrl)
    }

    /** Активное уведомление для того же тега --- чтобы достроить его, не создавая дубль. */
    private fun existingNotification(tag: String): Notification? =
        try {
            // Matches on both the tag and the shared NOTIFICATION_ID; any exception is treated as
            // no notification.
            context.getSystemService(NotificationManager::class.java)?.activeNotifications
                ?.firstOrNull { it.tag == tag && it.id == NOTIFICATION_ID }
                ?.notification
        } catch (e: Exception) {
            null
        }

    fun clearChat(chatId: String) {
        // An empty ID would build tags that match no chat, so it is ignored.
        if (chatId.isEmpty()) return
        try {
            // Removes both the message notification and the missed-call notification of the chat;
            // failures are only logged.
            nm.cancel(messageTag(chatId), NOTIFICATION_ID)
            nm.cancel(missedTag(chatId), NOTIFICATION_ID)
        } catch (e: Exception) {
            Log.d(TAG, "плашки чата не сняты: ${e.javaClass.simpleName}")
        }
    }

    /** Строки уже показанной плашки: из MessagingStyle, иначе из InboxStyle или текста. */
    private fun existingLines(tag: String): List<String> = try {
        val n = context.getSystemService(NotificationManager::class.java)?.activeNotifications
            ?.firstOrNull { it.tag == tag && it.id == NOTIFICATION_ID }?.notification
        val extras = n?.extras
        // Prefers MessagingStyle message texts, then the inbox lines under android.textLines, then
        // the single android.text; no notification or an exception gives an empty list.
        n?.let(NotificationCompat.MessagingStyle::extractMessagingStyleFromNotification)?.messages
            ?.takeIf { it.isNotEmpty() }?.map { it.text.toString() }
            ?: extras?.getCharSequenceArray("android.textLines")?.map { it.toString() }
            ?: listOfNotNull(extras?.getCharSequence("android.text")?.toString())
    } catch (e: Exception) {
        emptyList()
    }

    /** Тап открывает `NotificationTapActivity` с данными чата. */
    private fun tapIntent(tag: String, type: String?, chatId: String?, chatTitle: String?, messageId: String?): PendingIntent {
        val click = Intent(context, NotificationTapActivity::class.java)
            // Уникальная data по тегу: Android сравнивает Intent без учёта extras,
            // иначе разные плашки делили бы один PendingIntent.
            .setData(Uri.parse("xion-push://open/${Uri.encode(tag)}"))
            .putExtra("type", type)
            .putExtra("chatId", chatId)
            .putExtra("xion_chat_title", chatTitle)
            .putExtra("messageId", pushTargetId076(messageId))
            .putExtra("xion_tap", true)
        // The request code is the tag's hash, and FLAG_UPDATE_CURRENT refreshes extras on reuse,
        // so a reposted notification carries the latest chat title and message ID.
        return PendingIntent.getActivity(context, tag.hashCode(), click, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    private fun post(tag: String, n: Notification) {
        try {
            // When the user has turned notifications off, nothing is posted and nothing is logged.
            if (!nm.areNotificationsEnabled()) return
            nm.notify(tag, NOTIFICATION_ID, n)
        } catch (e: Exception) {
            Log.w(TAG, "плашка не показана: ${e.javaClass.simpleName}")
        }
    }

    /** Тег по типу и времени для уведомлений без чата, чтобы они не схлопывались в один ключ. */
    private fun uniqueTag(type: String) = "$type:${now()}"

    // Production wiring: chat lookup goes through findChat and avatars through
    // NotificationAvatars. The open chat counts as visible only while the app is in the
    // foreground, so in the background no chat is held back as visible.
    @Inject
    constructor(
        @ApplicationContext context: Context,
        channels: NotificationChannels,
        chats: ChatListRepository,
        open: OpenChats,
        avatars: NotificationAvatars,
        names: ContactNameLookup,
        visibility: AppVisibility,
        scope: CoroutineScope,
    ) : this(
        context,
        channels,
        { findChat(chats, it) },
        avatars::load,
        { if (visibility.isForeground) open.current else null },
        open.open,
        chats.chats,
        scope,
        System::currentTimeMillis,
        names::notificationName,
    )

    /** Два признака чтения → снимаем плашку чата: чат открыт или его непрочитанные обнулились. */
    fun start() {
        // Repeated calls return at once, so each collector is launched only once.
        if (started.getAndSet(true)) return
        scope.launch {
            var before = emptySet<String>()
            // Only chats that newly appear in the open list are cleared: before {a} and now {a, b}
            // clears b.
            openChats.collect { chats -> val now = chats.toSet(); (now - before).forEach(::clearChat); before = now }
        }
        scope.launch {
            // Stays null until the first list arrives, so the first emission only sets the
            // baseline and clears nothing.
            var before: Map<String, Int>? = null
            chatList.collect { chats ->
                val read = chatsJustRead(before, chats)
                read.forEach(::clearChat)
                before = chats.associate { it.id to it.unread }
            }
        }
    }

    private companion object {
        const val TAG = "XionPush"
        const val NOTIFICATION_ID = 0

        /**
         * Tries the repository's direct lookup first; otherwise it waits up to 1.5 seconds for the
         * first chat list and searches it, returning null on timeout or when no chat matches.
         */
        suspend fun findChat(chats: ChatListRepository, id: String): ChatSummary? =
            chats.chat(id) ?: withTimeoutOrNull(1_500) { chats.chats.first() }?.firstOrNull { it.id == id }
    }
}
