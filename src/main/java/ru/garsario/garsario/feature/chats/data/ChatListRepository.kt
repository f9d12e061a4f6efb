package ru.garsario.garsario.feature.chats.data

import androidx.room.withTransaction
import java.time.Instant
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import ru.garsario.garsario.core.api.TokenStorage
import ru.garsario.garsario.core.realtime.SocketEvent
import ru.garsario.garsario.core.realtime.SocketService
import ru.garsario.garsario.core.storage.db.AppDatabase
import ru.garsario.garsario.core.storage.db.EpochCommitOpenHelper084
import ru.garsario.garsario.feature.chats.data.db.ChatRow
import ru.garsario.garsario.feature.chats.data.db.ChatsDao
import ru.garsario.garsario.feature.chats.data.db.FavoriteChatRow
import ru.garsario.garsario.feature.chats.data.db.MessagesDao

/** Pure helpers for [ChatListRepository]. */

/**
 * Payload → `(chatId, clearedAt.toEpochMilli?)` (null = no clearedAt); null when the payload is not an
 * object with a string `chatId`.
 */
internal fun memberUpdate(data: JsonElement?): Pair<String, Long?>? {
    val o = data as? JsonObject ?: return null
    // A numeric or JSON-null chatId fails isString, so the whole payload yields null.
    val id = (o["chatId"] as? JsonPrimitive)?.takeIf { it.isString }?.content ?: return null
    // The second value is null whenever parseServerTime gives no time for clearedAt.
    return id to parseServerTime(o["clearedAt"])?.toEpochMilli()
}

/** True when [c] has a last status that is not yet `"read"`, so its delivery tick may still advance. */
internal fun tickMayChange(c: ChatSummary?): Boolean = c?.lastStatus != null && c.lastStatus != "read"

/**
 * The chat list: Room's `chats` table is the source of truth, `GET chats` refills it, row actions
 * go to the server first and then to the table, and socket events keep it fresh between refreshes.
 */
@Singleton
class ChatListRepository @Inject constructor(
    private val api: ChatsApi,
    private val db: AppDatabase,
    private val dao: ChatsDao,
    private val messages: MessagesDao,
    private val openChats: OpenChats,
    private val tokens: TokenStorage,
    socket: SocketService,
    scope: CoroutineScope,
) {
    val chats: Flow<List<ChatSummary>> = ChatSummariesFlow(dao.observeAll())
    val current: StateFlow<List<ChatSummary>> = chats.stateIn(scope, SharingStarted.Eagerly, emptyList())

    private val _loaded = MutableStateFlow(false)
    /** True once a `GET chats` of this session has been stored. */
    val loaded: StateFlow<Boolean> = _loaded.asStateFlow()

    val favorites: Flow<Set<String>> = dao.observeFavorites().map { it.toSet() }

    /** Fire-and-forget refresh requests; bursts collapse into one pending refresh. */
    val refreshRequests = MutableSharedFlow<Unit>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    init {
        scope.launch { refreshRequests.collect(RefreshCollector(this@ChatListRepository)) }
        scope.launch { SocketEventsObserver(socket, this@ChatListRepository).observe() }
    }

    fun chat(id: String): ChatSummary? = current.value.firstOrNull { it.id == id }

    fun observeChat(id: String): Flow<ChatSummary?> = ChatSummaryFlow(dao.observe(id))

    fun requestRefresh() {
        refreshRequests.tryEmit(Unit)
    }

    /** Loads `GET chats` into the table; false when the request fails or the session changed. */
    suspend fun refresh(): Boolean {
        val epoch = tokens.sessionEpoch
        return try {
            val rows = api.myChats().mapNotNull { runCatching { ChatSummary.fromJson(it) }.getOrNull() }
            if (tokens.sessionEpoch != epoch || tokens.accessToken() == null) return false
            dao.replaceAll(rows.mapIndexed { i, c -> ChatRow.from(c, i) })
            _loaded.value = true
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            false
        }
    }

    fun resetLoaded() {
        _loaded.value = false
    }

    /** The tables were wiped by the caller's captured transaction; only the in-memory flag is left. */
    fun resetAfterCapturedDatabaseClear() {
        _loaded.value = false
    }

    suspend fun clear() {
        dao.clear()
        dao.clearFavorites()
        _loaded.value = false
    }

    suspend fun createDirect(userId: String): JsonObject =
        api.createDirect(buildJsonObject { put("userId", userId) }).also { stored(it) }

    suspend fun createGroup(title: String, memberIds: List<String>): JsonObject =
        api.createGroup(groupBody(title, memberIds)).also { stored(it) }

    suspend fun createPrivate(title: String, memberIds: List<String>): JsonObject =
        api.createPrivate(groupBody(title, memberIds)).also { stored(it) }

    suspend fun createSubgroup(familyId: String, title: String): JsonObject =
        api.createSubgroup(buildJsonObject { put("familyId", familyId); put("title", title) }).also { stored(it) }

    private fun groupBody(title: String, memberIds: List<String>) = buildJsonObject {
        put("title", title)
        put("memberIds", JsonArray(memberIds.map(::JsonPrimitive)))
    }

    /** A created chat shows at once (on top), then the list is reloaded. */
    private suspend fun stored(created: JsonObject) {
        val c = runCatching { ChatSummary.fromJson(created) }.getOrNull()
        if (c != null && dao.get(c.id) == null) dao.insertAll(listOf(ChatRow.from(c, -1)))
        requestRefresh()
    }

    suspend fun setPinned(id: String, pinned: Boolean) {
        api.pin(id, buildJsonObject { put("pinned", pinned) })
        dao.setPinned(id, pinned)
    }

    suspend fun setMuted(id: String, muted: Boolean) {
        api.mute(id, buildJsonObject { put("muted", muted) })
        dao.setMuted(id, muted)
    }

    suspend fun setArchived(id: String, archived: Boolean) {
        api.archive(id, buildJsonObject { put("archived", archived) })
        dao.setArchived(id, archived)
    }

    /** true marks the chat unread; false reads it (real unread count included). */
    suspend fun setMarkedUnread(id: String, marked: Boolean) {
        if (marked) {
            api.markUnread(id, buildJsonObject { put("unread", true) })
        } else {
            api.markRead(id)
            dao.setUnread(id, 0)
        }
        dao.setMarkedUnread(id, marked)
    }

    suspend fun setFavorite(ids: List<String>, favorite: Boolean) {
        if (favorite) dao.addFavorites(ids.map(::FavoriteChatRow)) else dao.removeFavorites(ids)
    }

    suspend fun setBlocked(userId: String, blocked: Boolean) {
        if (blocked) api.block(userId) else api.unblock(userId)
        dao.setPeerBlocked(userId, blocked)
    }

    suspend fun clearChat(id: String) {
        val reply = api.clearChat(id)
        pruneCleared(id, parseServerTime(reply["clearedAt"])?.toEpochMilli() ?: System.currentTimeMillis())
    }

    suspend fun deleteChat(id: String) {
        api.hideChat(id)
        dao.delete(id)
        dao.removeFavorites(listOf(id))
        messages.deleteAllServer(id)
    }

    /** History up to [clearedAtMs] is gone for this account: drop it and the preview. */
    suspend fun pruneCleared(chatId: String, clearedAtMs: Long) {
        val row = dao.get(chatId) ?: return
        if (row.clearedAt != null && row.clearedAt >= clearedAtMs) return
        dao.markCleared(chatId, clearedAtMs)
        messages.deleteServerBefore(chatId, clearedAtMs + 1)
    }

    fun needsTickRefresh(row: ChatSummary?): Boolean = tickMayChange(row)

    /** A new message (`message:new`) or a read receipt (`chat:read`) updates the row in place. */
    suspend fun upsertFrom(event: SocketEvent) {
        val data = event.data as? JsonObject ?: return
        val me = myId()
        when (event.name) {
            "message:new" -> {
                val m = runCatching { ChatMessage.fromJson(data) }.getOrNull() ?: return
                val row = dao.get(m.chatId) ?: return requestRefresh()
                val at = m.createdAt.toEpochMilli()
                if (row.clearedAt?.let { at <= it } == true || row.lastAt?.let { at <= it } == true) return
                val incoming = m.senderId != me
                dao.insertAll(
                    listOf(
                        row.copy(
                            lastText = m.text,
                            lastAt = at,
                            lastSenderId = m.senderId,
                            lastSenderName = m.senderName.takeIf(String::isNotBlank),
                            lastKind = m.attachments.firstOrNull()?.kind ?: m.type,
                            lastDurationMs = m.attachments.firstOrNull { it.kind == "audio" }?.durationMs,
                            lastListened = false,
                            lastStatus = if (incoming) null else "sent",
                            unread = if (incoming && !openChats.isOpen(m.chatId)) row.unread + 1 else row.unread,
                        ),
                    ),
                )
            }
            "chat:read" -> {
                val chatId = data.str("chatId") ?: return
                val row = dao.get(chatId) ?: return
                if (data.str("userId") == me) {
                    dao.setUnread(chatId, 0)
                    dao.setMarkedUnread(chatId, false)
                } else if (row.lastSenderId == me && row.lastStatus != null) {
                    dao.insertAll(listOf(row.copy(lastStatus = "read")))
                }
            }
        }
    }

    /** An edit, deletion or reaction may change the preview of a known chat: reload the list. */
    fun applyContentChangeEvent(event: SocketEvent) {
        val chatId = (event.data as? JsonObject)?.str("chatId")
        if (chatId == null || chat(chatId) != null) requestRefresh()
    }

    suspend fun applyFavoriteEvent(chatId: String, userId: String?, isFavorite: Boolean) {
        if (mine(userId)) setFavorite(listOf(chatId), isFavorite)
    }

    suspend fun applyPinEvent(chatId: String, userId: String?, isPinned: Boolean) {
        if (mine(userId)) dao.setPinned(chatId, isPinned)
    }

    suspend fun applyMuteEvent(chatId: String, userId: String?, isMuted: Boolean) {
        if (mine(userId)) dao.setMuted(chatId, isMuted)
    }

    suspend fun applyChatClearedEvent(chatId: String, userId: String?) {
        if (mine(userId)) pruneCleared(chatId, System.currentTimeMillis())
    }

    /** The row as it was before a read request, so that [markLocalReadCaptured084] clears only that much. */
    suspend fun captureReadSnapshot121(chatId: String, guard: () -> Unit): ChatRow? {
        guard()
        return dao.get(chatId)
    }

    /**
     * After `POST chats/{id}/read` succeeded: the unread seen in [snapshot] is read, the sticky mark
     * is dropped. Runs in the captured commit epoch, and only while [guard] passes.
     */
    suspend fun markLocalReadCaptured084(
        chatId: String,
        db: AppDatabase,
        lock: Any,
        commit: EpochCommitOpenHelper084.CapturedEpoch?,
        snapshot: ChatRow?,
        guard: () -> Unit,
    ) {
        val write: suspend () -> Unit = {
            db.withTransaction {
                synchronized(lock) { guard() }
                val row = dao.get(chatId) ?: return@withTransaction
                val read = snapshot?.unread ?: row.unread
                dao.setUnread(chatId, (row.unread - read).coerceAtLeast(0))
                dao.setMarkedUnread(chatId, false)
            }
        }
        if (commit == null) write() else withContext(commit) { write() }
    }

    private fun mine(userId: String?): Boolean = userId == null || userId == myId()

    private fun myId(): String? = tokens.cachedUserJson()?.let {
        runCatching { (Json.parseToJsonElement(it) as? JsonObject)?.str("id") }.getOrNull()
    }
}
