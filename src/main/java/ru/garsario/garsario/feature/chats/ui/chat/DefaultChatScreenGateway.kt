/*
 * Backs the chat screen by forwarding most calls to repositories, the outbox, the socket, calls
 * and header caches, while adding guards tied to the signed-in session. Outgoing text and media
 * first become locally registered admissions carrying an authority check, then are handed to the
 * outbox and marked committed. Owner identity from `mentionOwner` and the media visibility value
 * are captured when work starts and compared again before results are used, so stale work ends in
 * a `CancellationException` or is skipped. `mentionOwner` and `prepare124` both lock on
 * `mentionTokens`.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import java.time.Instant
import java.time.ZoneId
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import ru.garsario.garsario.core.ActiveFamily
import ru.garsario.garsario.core.api.RequestSessionEpoch
import ru.garsario.garsario.core.api.TokenStorage
import ru.garsario.garsario.core.calls.CallApi
import ru.garsario.garsario.core.calls.CallSummary
import ru.garsario.garsario.core.realtime.SocketEvent
import ru.garsario.garsario.core.realtime.SocketService
import ru.garsario.garsario.core.sound.ChatSound
import ru.garsario.garsario.core.sound.ChatSounds
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.auth.data.UserModel
import ru.garsario.garsario.feature.chats.data.Attachment
import ru.garsario.garsario.feature.chats.data.ChatHeaderCache
import ru.garsario.garsario.feature.chats.data.ChatInfoApi
import ru.garsario.garsario.feature.chats.data.ChatListRepository
import ru.garsario.garsario.feature.chats.data.ChatMember
import ru.garsario.garsario.feature.chats.data.ChatMembers
import ru.garsario.garsario.feature.chats.data.ChatMessage
import ru.garsario.garsario.feature.chats.data.ChatOutbox
import ru.garsario.garsario.feature.chats.data.ChatReadState
import ru.garsario.garsario.feature.chats.data.ChatSummary
import ru.garsario.garsario.feature.chats.data.ChatVisibilityEpoch076
import ru.garsario.garsario.feature.chats.data.ChatsApi
import ru.garsario.garsario.feature.chats.data.MessagesRepository
import ru.garsario.garsario.feature.chats.data.OpenChats
import ru.garsario.garsario.feature.chats.data.ReadStateCache
import ru.garsario.garsario.feature.chats.data.SendStatus
import ru.garsario.garsario.feature.chats.data.TextAdmission124
import ru.garsario.garsario.feature.chats.data.TextSendPresentation124
import ru.garsario.garsario.feature.chats.data.db.MessagesDao
import ru.garsario.garsario.feature.chats.ui.media.cache.AutoMediaDownloads090
import ru.garsario.garsario.feature.reads.data.ReadsRepository
import ru.garsario.garsario.feature.reads.data.SectionUnread
import ru.garsario.garsario.feature.safety.data.ReportTargetType
import ru.garsario.garsario.feature.safety.data.ReportedContent
import ru.garsario.garsario.feature.settings.data.AppSettingsRepository
import ru.garsario.garsario.feature.users.data.UsersRepository

/**
 * One shared instance per injector; `me`, `heritageUrl` and `textOrder124` are its only state of
 * its own, and the rest is delegation.
 */
@Singleton
class DefaultChatScreenGateway @Inject internal constructor(
    private val messages: MessagesRepository,
    private val readCache: ReadStateCache,
    private val headerCache: ChatHeaderCache,
    private val messagesDao: MessagesDao,
    private val outbox: ChatOutbox,
    private val chatList: ChatListRepository,
    private val chatsApi: ChatsApi,
    private val openChats: OpenChats,
    private val socket: SocketService,
    private val reads: ReadsRepository,
    private val activeFamily: ActiveFamily,
    private val calls: CallApi,
    private val users: UsersRepository,
    private val chatSounds: ChatSounds,
    private val api: ChatScreenApi,
    private val chatInfoApi: ChatInfoApi,
    private val mentionTokens: TokenStorage,
    private val autoMedia: AutoMediaDownloads090,
    private val mediaVisibility: ChatVisibilityEpoch076,
    settings: AppSettingsRepository,
    auth: AuthRepository,
    scope: CoroutineScope,
    override val textEcho124: TextSendPresentation124,
    private val reported124: ReportedContent,
) : ChatScreenGateway {
    /**
     * Shared eagerly and seeded with the current user, so `me.value` can be read at once, as
     * `prepare124` and `mentionOwner` do.
     */
    override val me: StateFlow<UserModel?> =
        auth.state.map { it.user }.stateIn(scope, SharingStarted.Eagerly, auth.state.value.user)
    /**
     * Dispatcher exposed for CPU-bound work on the screen side; `feed` uses the same one.
     */
    override val computation = Dispatchers.Default
    override val chats: Flow<List<ChatSummary>> = chatList.chats
    override val socketEvents: Flow<SocketEvent> = socket.events
    override val sectionUnread: StateFlow<SectionUnread> = reads.unread
    override val callSummary: StateFlow<CallSummary> = calls.summary
    /**
     * Seeded from the current settings and shared eagerly, so `value` is available before the
     * first emission.
     */
    override val heritageUrl: StateFlow<String?> =
        settings.state.map { it.heritageImageUrl }.stateIn(
            scope, SharingStarted.Eagerly, settings.state.value.heritageImageUrl
        )

    /**
     * Last timestamp handed to a pending message, shared by every chat so local ordering stays
     * strictly increasing across the whole gateway.
     */
    private val textOrder124 = AtomicLong()
    /**
     * Each read builds a new combined flow that emits `Unit` whenever the user, the chat list or
     * the reported keys change, once all three have emitted at least once.
     */
    override val textEchoInvalidations124: Flow<Unit>
        get() = combine(
            me,
            chats,
            reported124.keys,
        ) { _, _, _ -> Unit }

    /**
     * Text-only entry point: same path as media with an empty attachment list, which makes the
     * message type "text".
     */
    override fun prepareText124(
        chatId: String,
        text: String,
        replyTo: ChatMessage?,
    ): TextAdmission124? = prepare124(chatId, emptyList(), text, replyTo)

    override fun prepareMedia124(
        chatId: String,
        attachments: List<Attachment>,
        text: String?,
        replyTo: ChatMessage?,
    ): TextAdmission124? = prepare124(chatId, attachments, text, replyTo)

    /**
     * The lock is the one `mentionOwner` takes; JVM monitors are reentrant, so the nested calls
     * work and the owner snapshot and registration happen as one step. Returns null when nobody is
     * signed in or registration is refused.
     */
    private fun prepare124(
        chatId: String,
        attachments: List<Attachment>,
        text: String?,
        replyTo: ChatMessage?,
    ): TextAdmission124? = synchronized(mentionTokens) {
        // Null when there is no access token or no user id, so nothing is registered.
        val owner = mentionOwner() ?: return null
        val visibility = mediaVisibility090()
        val id = "local_${UUID.randomUUID()}"
        // Clock time unless it would not move past the previous value; two sends at clock 1000 get
        // 1000 and 1001, and a clock stepped back to 900 after 1001 gives 1002.
        val at = textOrder124.updateAndGet { previous ->
            maxOf(nowMs(), previous + 1L)
        }
        // Optimistic message shown in the feed with status Sending under a local id until the
        // server assigns its own.
        val pending = ChatMessage(
            id = id,
            chatId = chatId,
            senderId = owner.userId,
            text = text,
            createdAt = Instant.ofEpochMilli(at),
            senderName = me.value?.firstName.orEmpty(),
            attachments = attachments.map { attachment ->
                if (attachment.kind != "audio" || !attachment.isLocal) {
                    // Remote attachments and anything that is not audio pass through unchanged.
                    attachment
                } else {
                    // A local audio file gets a key made of the message id and its url, so two
                    // sends of the same file keep separate keys.
                    attachment.copy(localVoiceKey103 = "$id|${attachment.url}")
                }
            },
            status = SendStatus.Sending,
            type = if (attachments.isEmpty()) "text" else "media",
            replyToId = replyTo?.id,
            replyToText = replyTo?.text,
            replyToSender = replyTo?.senderName,
        )
        // The authority lambda is evaluated later, not here. It passes only while the owner and
        // visibility match their captured values, the message is newer than any clear time of the
        // chat, and neither the local id nor the server id known to the echo is hidden by a
        // report. A missing chat, a null clear time or an echo without a server id all count as
        // passing.
        val admission = TextAdmission124(
            message = pending,
            epoch = owner.epoch,
            queuedAt = at,
            reply = replyTo,
            authority = {
                mentionOwner() == owner &&
                    mediaVisibility090() == visibility &&
                    chatList.chat(chatId)?.clearedAt
                        ?.let { pending.createdAt > it } != false &&
                    !reported124.isHidden(ReportTargetType.Message, id) &&
                    textEcho124.get(id)?.serverId
                        ?.let { serverId ->
                            !reported124.isHidden(
                                ReportTargetType.Message,
                                serverId,
                            )
                        } != false
            },
        )
        // A false result from `register` drops the admission, so callers get null and must not
        // enqueue.
        if (textEcho124.register(admission)) admission else null
    }

    /**
     * `committed` runs only after the outbox call returns; if enqueueing throws, the echo is never
     * marked committed.
     */
    override suspend fun enqueuePreparedText124(admission: TextAdmission124) {
        // The outbox takes non-null text, so a null message text is sent as an empty string.
        outbox.enqueueText(
            chatId = admission.message.chatId,
            text = admission.message.text ?: "",
            replyTo = admission.reply,
            reserved124 = admission,
        )
        textEcho124.committed(admission.message.id)
    }

    override suspend fun enqueuePreparedMedia124(admission: TextAdmission124) {
        // The sender id captured at preparation is passed so the outbox can check the message
        // still belongs to that account.
        outbox.enqueueAttachments(
            chatId = admission.message.chatId,
            attachments = admission.attachmentsForQueue(),
            text = admission.message.text,
            replyTo = admission.reply,
            expectedAccountId = admission.message.senderId,
            reserved124 = admission,
        )
        textEcho124.committed(admission.message.id)
    }

    /**
     * For admissions that were prepared but will not be sent; removal is left entirely to the
     * outbox.
     */
    override suspend fun dropPrepared124(admission: TextAdmission124) {
        outbox.dropPrepared124(admission)
    }

    /**
     * Reports whether the admission has reached storage. The staleness check runs before and after
     * the lookups, so an answer formed while the session changed is never returned and
     * cancellation is thrown instead.
     */
    override suspend fun textAdmissionDurable124(
        admission: TextAdmission124,
    ): Boolean {
        if (!admission.isCurrent()) throw CancellationException("stale_text_admission124")
        val local = textEcho124.get(admission.message.id)
        // Any one signal is enough: committed locally, a server id received, handed over, or a row
        // already in the message table.
        val stored = local?.committed == true ||
            local?.serverId != null ||
            local?.handedOver == true ||
            messagesDao.get(admission.message.id) != null
        if (!admission.isCurrent()) throw CancellationException("stale_text_admission124")
        return stored
    }
    override fun nowMs(): Long = System.currentTimeMillis()
    override fun zone(): ZoneId = ZoneId.systemDefault()
    override fun playSound(sound: ChatSound) = chatSounds.play(sound)
    /**
     * `flowOn` moves the repository's upstream work onto the Default dispatcher; collectors keep
     * their own context.
     */
    override fun feed(chatId: String, limit: Int) = messages.feed(chatId, limit).flowOn(Dispatchers.Default)
    override fun mediaVisibility090(): Long = mediaVisibility.current()
    override fun prepareRecentMedia(
        messages: List<ChatMessage>,
        originalOwner: ChatMentionOwner?,
        originalVisibility: Long,
    ) {
        // With no epoch there is no session to tie downloads to, so nothing is queued.
        val epoch = originalOwner?.epoch ?: return
        // Local check passed to the downloader so it can re-verify the session and visibility
        // before each step; it is also checked once up front.
        fun current(): Boolean =
            mentionOwner() == originalOwner &&
                mediaVisibility090() == originalVisibility
        if (current()) {
            // Only the first 40 messages of the list as given are considered.
            autoMedia.enqueueReceived(messages.take(40), epoch, ::current)
        }
    }

    /**
     * Unlike `prepareRecentMedia` there is no check up front; every condition, including
     * per-message visibility from the caller, is evaluated by the downloader through the lambda.
     */
    override fun prepareVisibleMedia123(
        messages: List<ChatMessage>,
        originalOwner: ChatMentionOwner?,
        originalVisibility: Long,
        stillVisible: (ChatMessage) -> Boolean,
    ) {
        val epoch = originalOwner?.epoch ?: return
        autoMedia.enqueueVisible(
            messages.take(40),
            epoch,
        ) { message ->
            mentionOwner() == originalOwner &&
                mediaVisibility090() == originalVisibility &&
                stillVisible(message)
        }
    }
    override suspend fun countMessages(chatId: String) = messages.count(chatId)
    override suspend fun findMessage(id: String) = messages.get(id)
    /**
     * Converts the stored epoch milliseconds of the oldest server message; null when the chat has
     * none stored.
     */
    override suspend fun oldestStoredAt(chatId: String) =
        messagesDao.oldestServerAt(chatId)?.let { Instant.ofEpochMilli(it) }
    override suspend fun syncLatest(chatId: String) = messages.syncLatest(chatId)
    override suspend fun loadOlder(chatId: String) = messages.loadOlder(chatId)
    override suspend fun markRead(chatId: String) = messages.markRead(chatId)
    /**
     * Only a non-null result is written to `readCache`; a null leaves the earlier cached value in
     * place.
     */
    override suspend fun readState(chatId: String): ChatReadState? {
        return messages.readState(chatId)?.also { readCache.put(chatId, it) }
    }
    override fun cachedReadState(chatId: String) = readCache.get(chatId)
    override suspend fun messageInfo(chatId: String, messageId: String) = messages.messageInfo(chatId, messageId)

    override suspend fun editMessage(chatId: String, messageId: String, text: String) {
        messages.edit(chatId, messageId, text)
    }

    override suspend fun deleteMessage(chatId: String, messageId: String) = messages.delete(chatId, messageId)
    override suspend fun react(chatId: String, messageId: String, emoji: String) = messages.react(chatId, messageId, emoji)
    override suspend fun enqueueText(chatId: String, text: String, replyTo: ChatMessage?) {
        outbox.enqueueText(chatId, text, replyTo)
    }

    override suspend fun enqueueAttachments(
        chatId: String,
        attachments: List<Attachment>,
        replyTo: ChatMessage?,
    ) {
        // Attachments without a caption: text is passed as null.
        outbox.enqueueAttachments(chatId, attachments, null, replyTo)
    }

    override suspend fun enqueueMedia(
        chatId: String,
        attachments: List<Attachment>,
        text: String?,
        replyTo: ChatMessage?,
    ) {
        outbox.enqueueAttachments(chatId, attachments, text = text, replyTo = replyTo)
    }

    override fun retryPending(chatId: String) = outbox.retry(chatId)
    override suspend fun dropPending(messageId: String) = outbox.dropPending(messageId)
    override suspend fun forward(targetChatId: String, message: ChatMessage) {
        outbox.forward(targetChatId, message)
    }

    override fun chat(chatId: String): ChatSummary? = chatList.chat(chatId)
    override suspend fun setPinned(chatId: String, pinned: Boolean) =
        chatList.setPinned(chatId, pinned)

    override suspend fun setMuted(chatId: String, muted: Boolean) =
        chatList.setMuted(chatId, muted)

    override suspend fun setBlocked(peerId: String, blocked: Boolean) =
        chatList.setBlocked(peerId, blocked)

    /**
     * Reads the "id" field of the server reply; a missing field or a non-primitive value makes
     * `error` throw `IllegalStateException`.
     */
    override suspend fun createDirect(userId: String): String =
        chatList.createDirect(userId)["id"]?.let { it as? JsonPrimitive }?.content
            ?: error("сервер не вернул чат")

    /**
     * Sends `{"memberIds": [...]}` and then asks the chat list to refresh so the change appears
     * there.
     */
    override suspend fun addMembers(chatId: String, userIds: List<String>) {
        chatsApi.addMembers(chatId, buildJsonObject {
            put("memberIds", buildJsonArray { userIds.forEach { add(JsonPrimitive(it)) } })
        })
        chatList.requestRefresh()
    }
    /**
     * An owner exists only while the token snapshot has an access token and a user is known; the
     * epoch comes from the same snapshot under the lock.
     */
    override fun mentionOwner(): ChatMentionOwner? = synchronized(mentionTokens) {
        val snapshot = mentionTokens.snapshot()
        val id = me.value?.id
        if (snapshot.access != null && id != null) {
            ChatMentionOwner(id, snapshot.epoch)
        } else {
            null
        }
    }

    /**
     * The owner is checked before the request and again after it, so members fetched while the
     * session changed are discarded with a cancellation rather than returned.
     */
    override suspend fun members(
        chatId: String,
        owner: ChatMentionOwner,
    ): List<ChatMember> {
        owner.requireOwner()
        val body = chatInfoApi.members(
            chatId,
            owner.epoch?.let(::RequestSessionEpoch),
        )
        owner.requireOwner()
        return ChatMembers.fromJson(body).members
    }

    /**
     * Compares the captured owner with a fresh `mentionOwner()` using `!=`; any difference in user
     * or epoch counts as stale.
     */
    private fun ChatMentionOwner.requireOwner() {
        if (mentionOwner() != this) {
            throw CancellationException("stale_mention_owner084")
        }
    }
    override fun chatOpened(chatId: String) = openChats.opened(chatId)
    override fun chatClosed(chatId: String) = openChats.closed(chatId)
    override val socketConnected: Boolean get() = socket.isConnected
    override fun ensureSocket() = socket.ensureConnected()
    override fun emit(event: String, data: JsonElement) = socket.emit(event, data)
    override suspend fun refreshSections() = reads.refresh()
    override fun setActiveFamily(familyId: String?) = activeFamily.set(familyId)
    /**
     * Overload without invitees; the one below also forwards `inviteUserIds`.
     */
    override fun startCall(chatId: String, title: String, video: Boolean, direct: Boolean) =
        calls.startCall(chatId, title, video, direct)

    override fun startCall(
        chatId: String,
        title: String,
        video: Boolean,
        direct: Boolean,
        inviteUserIds: List<String>,
    ) = calls.startCall(
        chatId = chatId,
        title = title,
        video = video,
        direct = direct,
        inviteUserIds = inviteUserIds,
    )
    override suspend fun publicProfile(userId: String) = users.publicProfile(userId)
    override suspend fun searchPeople(query: String) = users.searchUsers(query)
    /**
     * Body is `{"text": text}`.
     */
    override suspend fun publishAnnouncement(text: String) =
        api.createAnnouncement(buildJsonObject { put("text", text) })

    /**
     * Captures the cache revision before any request is made, then lets `fencedHeaderRequest121`
     * run the request with the owner, visibility and revision suppliers. Results reach the cache
     * only through the publish wrapper below.
     */
    private suspend fun <T> headerRequest121(
        request: suspend (RequestSessionEpoch?) -> T,
        publish: (T) -> Unit,
    ): T {
        val revision = headerCache.invalidationRevision121()
        return mentionTokens.fencedHeaderRequest121(
            ::mentionOwner,
            mediaVisibility::current,
            request,
            { value ->
                // Publishing is rejected if the header cache was invalidated after the request began.
                if (!headerCache.writeIfRevision121(revision) { publish(value) }) {
                    throw CancellationException("stale_header_cache121")
                }
            },
            headerCache::invalidationRevision121,
        )
    }

    /**
     * Fetched presence is stored with `putPresence` only through the revision fence in
     * `headerRequest121`.
     */
    override suspend fun presence(userId: String): JsonObject {
        return headerRequest121(
            request = { epoch -> api.presence(userId, epoch) },
            publish = { headerCache.putPresence(userId, it) },
        )
    }

    /**
     * The pins list is wrapped in a `JsonArray` before it is returned and cached.
     */
    override suspend fun pins(chatId: String): JsonElement {
        return headerRequest121(
            request = { epoch -> JsonArray(api.pins(chatId, epoch)) },
            publish = { headerCache.putPins(chatId, it) },
        )
    }

    override fun cachedPins(chatId: String): JsonElement? = headerCache.pins(chatId)

    /**
     * Writes straight to the cache without the revision fence used by `pins`.
     */
    override fun rememberPins(chatId: String, pins: JsonElement) {
        headerCache.putPins(chatId, pins)
    }

    /**
     * Yields null when the cached value is absent or is not a JSON object.
     */
    override fun cachedPresence(userId: String): JsonObject? =
        headerCache.presence(userId) as? JsonObject

    /**
     * Sends `{"hours": hours}` and returns the reply's "pins" field, or null if the reply lacks
     * it.
     */
    override suspend fun pinMessage(chatId: String, messageId: String, hours: Int): JsonElement? {
        return api.pin(chatId, messageId, buildJsonObject { put("hours", hours) })["pins"]
    }

    /**
     * Returns the "pins" field of the reply, or null when absent.
     */
    override suspend fun unpinMessage(chatId: String, messageId: String): JsonElement? =
        api.unpin(chatId, messageId)["pins"]
}
