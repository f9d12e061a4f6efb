/*
 * Declares the contract through which the chat screen reaches chats, message feeds, the realtime
 * socket, send queues, pins, read state, presence and calls. Many members have defaults, so an
 * implementation can supply only the abstract core. The prepared-send methods fall back to
 * enqueueText, enqueueMedia and dropPending, the nullable lookups return null, and the media
 * preparation hooks do nothing. The prepared path has two steps: a prepare method returns a
 * TextAdmission124, and that admission is then passed either to an enqueuePrepared method or to
 * dropPrepared124.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import ru.garsario.garsario.core.calls.CallSummary
import ru.garsario.garsario.core.realtime.SocketEvent
import ru.garsario.garsario.core.sound.ChatSound
import ru.garsario.garsario.feature.auth.data.UserModel
import ru.garsario.garsario.feature.chats.data.Attachment
import ru.garsario.garsario.feature.chats.data.ChatMember
import ru.garsario.garsario.feature.chats.data.ChatMessage
import ru.garsario.garsario.feature.chats.data.ChatReadState
import ru.garsario.garsario.feature.chats.data.ChatSummary
import ru.garsario.garsario.feature.chats.data.MessageInfo
import ru.garsario.garsario.feature.chats.data.OlderResult
import ru.garsario.garsario.feature.chats.data.TextAdmission124
import ru.garsario.garsario.feature.chats.data.TextSendPresentation124
import ru.garsario.garsario.feature.reads.data.SectionUnread

interface ChatScreenGateway {
    fun zone(): ZoneId
    fun nowMs(): Long
    val computation: CoroutineDispatcher

    val chats: Flow<List<ChatSummary>>
    fun chat(chatId: String): ChatSummary?
    val socketEvents: Flow<SocketEvent>

    // Emits Unit every time the signed-in user value is emitted.
    val textEchoInvalidations124: Flow<Unit>
        get() = TextEchoInvalidationFlow(me)
    /**
     * Null by default, so an implementation without a text echo exposes no presentation.
     */
    val textEcho124: TextSendPresentation124?
        get() = null
    fun feed(chatId: String, limit: Int): Flow<List<ChatMessage>>
    val me: StateFlow<UserModel?>
    fun ensureSocket()
    fun emit(event: String, data: JsonElement)
    fun setActiveFamily(familyId: String?)
    fun chatOpened(chatId: String)
    fun chatClosed(chatId: String)

    suspend fun createDirect(userId: String): String?
    suspend fun syncLatest(chatId: String): Boolean
    suspend fun oldestStoredAt(chatId: String): Instant?
    suspend fun loadOlder(chatId: String): OlderResult
    suspend fun enqueueText(chatId: String, text: String, replyTo: ChatMessage?)
    /**
     * Returns null by default, meaning no admission is produced unless an implementation overrides
     * this.
     */
    fun prepareText124(chatId: String, text: String, replyTo: ChatMessage?): TextAdmission124? = null
    /**
     * By default the prepared text is sent again through enqueueText, using the admission
     * message's chat id and the admission's reply; a null message text becomes an empty string.
     */
    suspend fun enqueuePreparedText124(admission: TextAdmission124): Unit =
        enqueueText(admission.message.chatId, admission.message.text ?: "", admission.reply)
    suspend fun enqueueAttachments(
        chatId: String,
        attachments: List<Attachment>,
        replyTo: ChatMessage?,
    )
    /**
     * By default this passes the admission's chat id, attachments, caption text and reply to
     * enqueueMedia.
     */
    suspend fun enqueuePreparedMedia124(admission: TextAdmission124): Unit =
        enqueueMedia(admission.message.chatId, admission.message.attachments, admission.message.text, admission.reply)
    /**
     * By default, discarding an admission removes the pending message whose id is the admission
     * message's id.
     */
    suspend fun dropPrepared124(admission: TextAdmission124) {
        dropPending(admission.message.id)
    }
    fun mediaVisibility090(): Long = 0L
    /**
     * Yields null while me holds null; otherwise it wraps the current user's id in a
     * ChatMentionOwner.
     */
    fun mentionOwner(): ChatMentionOwner? = me.value?.id?.let { ChatMentionOwner(it) }
    fun prepareMedia124(
        chatId: String,
        attachments: List<Attachment>,
        text: String?,
        replyTo: ChatMessage?,
    ): TextAdmission124? = null
    /**
     * The default does nothing; implementations may override it to prepare media for the given
     * messages.
     */
    fun prepareRecentMedia(
        messages: List<ChatMessage>,
        originalOwner: ChatMentionOwner?,
        originalVisibility: Long,
    ): Unit = Unit
    fun prepareVisibleMedia123(
        messages: List<ChatMessage>,
        originalOwner: ChatMentionOwner?,
        originalVisibility: Long,
        stillVisible: (ChatMessage) -> Boolean,
    ): Unit = Unit
    /**
     * The nullable Boolean gives a third state, null, which this default returns to mean
     * durability is not reported.
     */
    suspend fun textAdmissionDurable124(admission: TextAdmission124): Boolean? = null
    /**
     * The default ignores the text and sends only the attachments and reply through
     * enqueueAttachments, so a caption is lost unless this is overridden.
     */
    suspend fun enqueueMedia(
        chatId: String,
        attachments: List<Attachment>,
        text: String?,
        replyTo: ChatMessage?,
    ): Unit = enqueueAttachments(chatId, attachments, replyTo)
    suspend fun dropPending(messageId: String)
    suspend fun editMessage(chatId: String, messageId: String, text: String)
    suspend fun deleteMessage(chatId: String, messageId: String)
    suspend fun findMessage(id: String): ChatMessage?
    fun cachedPresence(userId: String): JsonObject? = null
    suspend fun countMessages(chatId: String): Int
    suspend fun publishAnnouncement(text: String)
    suspend fun setPinned(chatId: String, pinned: Boolean)
    suspend fun setMuted(chatId: String, muted: Boolean)
    suspend fun setBlocked(peerId: String, blocked: Boolean)
    suspend fun forward(targetChatId: String, message: ChatMessage)
    suspend fun searchPeople(query: String): List<JsonObject>
    suspend fun react(chatId: String, messageId: String, emoji: String)
    val sectionUnread: StateFlow<SectionUnread>
    suspend fun refreshSections()

    val heritageUrl: StateFlow<String?>
    val callSummary: StateFlow<CallSummary?>
    fun startCall(chatId: String, title: String, video: Boolean, direct: Boolean)
    /**
     * Returns an empty list unless overridden; this default ignores both chatId and owner.
     */
    suspend fun members(chatId: String, owner: ChatMentionOwner): List<ChatMember> = emptyList()
    /**
     * The overload that takes invitees throws UnsupportedOperationException by default, so only
     * implementations that override it support inviting specific users. The four-argument
     * startCall stays abstract.
     */
    fun startCall(
        chatId: String,
        title: String,
        video: Boolean,
        direct: Boolean,
        inviteUserIds: List<String>,
    ) {
        throw UnsupportedOperationException("Адресный групповой звонок недоступен")
    }
    suspend fun addMembers(chatId: String, userIds: List<String>)

    val socketConnected: Boolean
    suspend fun readState(chatId: String): ChatReadState?
    fun cachedReadState(chatId: String): ChatReadState? = null
    fun rememberPins(chatId: String, pins: JsonElement): Unit = Unit
    suspend fun markRead(chatId: String)
    fun retryPending(chatId: String)
    fun playSound(sound: ChatSound) = Unit

    /**
     * The cache and network lookups for pins, message info and presence default to null, and so do
     * cachedReadState and cachedPresence.
     */
    fun cachedPins(chatId: String): JsonElement? = null
    suspend fun pins(chatId: String): JsonElement? = null
    suspend fun pinMessage(chatId: String, messageId: String, hours: Int): JsonElement? = null
    suspend fun unpinMessage(chatId: String, messageId: String): JsonElement? = null
    suspend fun messageInfo(chatId: String, messageId: String): MessageInfo? = null
    suspend fun presence(userId: String): JsonObject? = null
    suspend fun publicProfile(userId: String): JsonObject
}
