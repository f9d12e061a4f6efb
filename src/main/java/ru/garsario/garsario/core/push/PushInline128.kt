/*
 * Checks an inline chat message that a push payload may carry, and attaches it to a PushTask128
 * only when the push is addressed to the current login. A later store call writes it into the Room
 * database. Trust rests on one hash of user id, session id and installation association. enrich
 * compares that hash with the push's routing fields and records it on the task. store and
 * storeCurrent then recompute it from the tokens under the same lock. store also requires the
 * session epoch and the chat visibility value to be unchanged between steps, so a logout or
 * account switch mid-write yields STALE instead of stored data.
 */
package ru.garsario.garsario.core.push

import androidx.room.withTransaction
import java.util.Base64
import java.util.Optional
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull
import ru.garsario.garsario.core.api.TokenStorage
import ru.garsario.garsario.core.api.xionJson
import ru.garsario.garsario.core.storage.db.AppDatabase
import ru.garsario.garsario.core.storage.db.EpochCommitOpenHelper084
import ru.garsario.garsario.feature.auth.data.installationOwnerKey077
import ru.garsario.garsario.feature.chats.data.ChatMessage
import ru.garsario.garsario.feature.chats.data.ChatSummary
import ru.garsario.garsario.feature.chats.data.ChatVisibilityEpoch076
import ru.garsario.garsario.feature.chats.data.HistorySyncBoundary
import ru.garsario.garsario.feature.chats.data.MessagesRepository
import ru.garsario.garsario.feature.chats.data.db.ChatRow
import ru.garsario.garsario.feature.chats.data.db.MessageRow
import ru.garsario.garsario.feature.chats.data.parseServerTime

@Singleton
class PushInline128 internal constructor(
    private val tokens: TokenStorage,
    private val db: AppDatabase,
    private val commit: EpochCommitOpenHelper084,
    private val visibility: ChatVisibilityEpoch076,
    private val boundary: HistorySyncBoundary,
    private val messages: dagger.Lazy<MessagesRepository>,
    private val association: PushCurrentAssociation128?,
) {
    /**
     * Dagger supplies the association as an Optional; when it is absent, binding() yields null for
     * every login.
     */
    @Inject
    constructor(
        tokens: TokenStorage,
        db: AppDatabase,
        commit: EpochCommitOpenHelper084,
        visibility: ChatVisibilityEpoch076,
        boundary: HistorySyncBoundary,
        messages: dagger.Lazy<MessagesRepository>,
        association: Optional<PushCurrentAssociation128>,
    ) : this(tokens, db, commit, visibility, boundary, messages, association.orElse(null))

    /**
     * Only JSON string primitives count; numbers, booleans, JsonNull or a missing key all give
     * null.
     */
    private fun JsonObject.s(key: String): String? =
        (get(key) as? JsonPrimitive)?.takeIf { it.isString }?.content

    // Hash of (user id, session id, installation association) for the current login, or null if any part is missing.
    private fun binding(): String? = runCatching {
        val user = tokens.cachedUserJson()?.let { xionJson.parseToJsonElement(it) as? JsonObject }
            ?: return null
        val userId = user.s("id") ?: return null
        val access = tokens.accessToken() ?: return null
        // Only whether this returns non-null matters here; its value is not used further.
        installationOwnerKey077(userId, access) ?: return null
        // The second dot-separated segment of the access token is decoded as base64url JSON
        // claims; a token without a dot throws, and runCatching turns that into null.
        val claims = xionJson.parseToJsonElement(
            String(Base64.getUrlDecoder().decode(access.split('.')[1]), Charsets.UTF_8),
        ) as? JsonObject ?: return null
        val sid = claims.s("sid") ?: return null
        val install = association?.current(userId, sid) ?: return null
        // Same gate: the association id must be accepted by pushTargetId076, but the raw id is
        // what gets hashed.
        pushTargetId076(install) ?: return null
        // The parts are hashed as a JSON array, e.g. ["u1","s1","i1"], which matches the layout
        // enrich builds from the push data.
        pushHash128(JsonArray(listOf(userId, sid, install).map(::JsonPrimitive)).toString())
    }.getOrNull()

    /**
     * Any rejection or exception returns the task unchanged, so a bad inline payload only loses
     * the shortcut.
     */
    internal fun enrich(task: PushTask128, data: Map<String, String>): PushTask128 = runCatching {
        val raw = data["message128"]?.takeIf {
            // The limit counts UTF-8 bytes, not characters: 2000 Cyrillic letters (about 4000
            // bytes) pass, 3000 do not.
            it.toByteArray(Charsets.UTF_8).size <= 4096
        } ?: return@runCatching task
        val envelope = xionJson.parseToJsonElement(raw) as? JsonObject ?: return@runCatching task
        // The key set must match exactly; one extra or missing key rejects the envelope.
        if (envelope.keys != setOf(
                "v", "recipientId", "recipientSessionId128", "installationAssociationId128",
                "chatId", "messageId", "message", "chat",
            )
        ) return@runCatching task
        (envelope["v"] as? JsonPrimitive)?.takeIf { !it.isString }?.intOrNull
            ?.takeIf { it == 1 } ?: return@runCatching task
        val routeKeys = listOf(
            "recipientId", "recipientSessionId128", "installationAssociationId128",
        )
        val recipientId = data["recipientId"] ?: return@runCatching task
        val recipientSessionId = data["recipientSessionId128"] ?: return@runCatching task
        val installationAssociationId = data["installationAssociationId128"] ?: return@runCatching task
        // The routing ids inside the envelope must equal the ones sent beside it in the push data.
        if (routeKeys.any { envelope.s(it) != data[it] }) return@runCatching task
        if (envelope.s("chatId") != task.chatId || envelope.s("messageId") != task.messageId) {
            return@runCatching task
        }
        val hash = pushHash128(
            JsonArray(
                listOf(recipientId, recipientSessionId, installationAssociationId)
                    .map(::JsonPrimitive),
            ).toString(),
        )
        // The push is accepted only if its routing hash equals the one derived from the live
        // tokens.
        if (binding() != hash) return@runCatching task
        val message = envelope["message"] as? JsonObject ?: return@runCatching task
        val chat = envelope["chat"] as? JsonObject ?: return@runCatching task
        if (!valid(message, chat, task)) return@runCatching task
        task.copy(
            inlineMessage128 = message.toString(),
            inlineChat128 = chat.toString(),
            inlineBinding128 = hash,
        )
    }.getOrDefault(task)

    /**
     * Message keys must be a subset of MESSAGE_KEYS and include the eight listed; chat keys must
     * equal CHAT_KEYS exactly.
     */
    private fun valid(message: JsonObject, chat: JsonObject, task: PushTask128): Boolean = runCatching {
        if (message.keys.any { it !in MESSAGE_KEYS } ||
            chat.keys != CHAT_KEYS ||
            !message.keys.containsAll(
                setOf("text", "attachments", "reactions", "forwardedFrom",
                    "replyTo", "clientId", "editedAt", "deletedAt"),
            ) ||
            message.s("id") != task.messageId ||
            message.s("chatId") != task.chatId ||
            chat.s("id") != task.chatId
        ) return false
        val senderId = message.s("senderId") ?: return false
        // The sender id must pass the same pushTargetId076 check as the installation association.
        if (pushTargetId076(senderId) == null) return false
        val sender = message["sender"] as? JsonObject ?: return false
        if (sender.s("id") != senderId ||
            message.s("type") !in setOf("text", "media") ||
            parseServerTime(message["createdAt"]) == null ||
            message["deletedAt"].let { it != null && it !is JsonNull } ||
            message["attachments"].let {
                it != null && it !is JsonNull && it !is JsonArray
            } ||
            chat.s("type") !in setOf("direct", "group", "family", "access", "private")
        ) return false
        val stored = ChatMessage.fromJson(message)
        // The parsed message and every attachment must be non-local.
        !stored.isLocal && stored.attachments.none { it.isLocal }
    }.getOrDefault(false)

    /**
     * Returns null when there is no inline data or it fails validation. Returns STALE when the
     * login or visibility moved on, FAILED on other errors while still current, and STORED on
     * success.
     */
    internal suspend fun store(
        task: PushTask128,
        epoch: Long,
        stillCurrent: () -> Boolean,
    ): PushTargetResult076? {
        val rawMessage = task.inlineMessage128 ?: return null
        val rawChat = task.inlineChat128 ?: return null
        // Locking tokens, the same lock storeCurrent uses, makes the check and the capture of the
        // commit epoch and visibility value one atomic step.
        val snapshot = synchronized(tokens) {
            if (!stillCurrent() || tokens.sessionEpoch != epoch ||
                binding() != task.inlineBinding128
            ) return PushTargetResult076.STALE
            commit.capture() to visibility.current()
        }
        return try {
            val message = xionJson.parseToJsonElement(rawMessage) as? JsonObject ?: return null
            val chat = xionJson.parseToJsonElement(rawChat) as? JsonObject ?: return null
            if (!valid(message, chat, task)) return null
            val parsedMessage = ChatMessage.fromJson(message)
            // The captured commit epoch is added to the coroutine context for all database work
            // below.
            withContext(Dispatchers.IO + snapshot.first) {
                // This read happens before the transaction: if the chat existed then but is gone
                // inside it, it was deleted meanwhile and nothing is written.
                val before = db.chats().get(task.chatId)
                val stored = db.withTransaction {
                    if (!storeCurrent(stillCurrent, epoch, snapshot, task)) return@withTransaction false
                    val current = db.chats().get(task.chatId)
                    if (before != null && current == null) return@withTransaction false
                    // Messages at or before the clear time are dropped: createdAt 1000 ms with
                    // clearedAt 1000 is skipped, and 1001 is kept.
                    if (current?.clearedAt?.let { parsedMessage.createdAt.toEpochMilli() <= it } == true) {
                        return@withTransaction false
                    }
                    val me = tokens.cachedUserJson()!!.let {
                        xionJson.parseToJsonElement(it) as JsonObject
                    }
                    val myId = me.s("id") ?: return@withTransaction false
                    // A chat not yet stored locally is built from the push's chat summary.
                    val base = current ?: ChatRow.from(ChatSummary.fromJson(chat), Int.MIN_VALUE)
                    persistPushChatPreview135(db, base, parsedMessage, myId)
                    val storedMessage = db.messages().get(parsedMessage.id)
                    // An already stored message is left as it is; only the chat preview above is
                    // updated.
                    if (storedMessage == null) {
                        boundary.preserve(
                            task.chatId,
                            db.messages().newestServerAt(task.chatId),
                        ) { storeCurrent(stillCurrent, epoch, snapshot, task) }
                        // A clientId is used only when it is a string of 1 to 64 characters.
                        val clientId = (message["clientId"] as? JsonPrimitive)
                            ?.takeIf { it.isString }
                            ?.content
                            ?.takeIf { it.length in 1..64 }
                        // Replace the sender's own local copy of this message, if it is still pending here.
                        clientId?.let { db.messages().get(it) }?.toModel()
                            ?.takeIf { it.isLocal && it.chatId == parsedMessage.chatId &&
                                it.senderId == parsedMessage.senderId }
                            ?.let { db.messages().delete(it.id) }
                        db.messages().upsert(MessageRow.from(parsedMessage))
                    }
                    // Throwing inside withTransaction rolls back every write above; the catch
                    // below turns it into STALE.
                    if (!storeCurrent(stillCurrent, epoch, snapshot, task)) {
                        throw CancellationException("push128_stale_inline")
                    }
                    true
                }
                // The check is repeated after commit because the state may change once the
                // transaction ends.
                if (!stored || !storeCurrent(stillCurrent, epoch, snapshot, task)) {
                    return@withContext PushTargetResult076.STALE
                }
                // Media preparation runs only after the message row is committed, and gets the
                // same staleness check to consult.
                messages.get().prepareStoredPushMedia128(
                    task.chatId,
                    parsedMessage.id,
                    epoch,
                ) { storeCurrent(stillCurrent, epoch, snapshot, task) }
                if (storeCurrent(stillCurrent, epoch, snapshot, task)) {
                    PushTargetResult076.STORED
                } else {
                    PushTargetResult076.STALE
                }
            }
        } catch (e: CancellationException) {
            // This rethrows if this coroutine itself was cancelled, so the STALE mapping applies
            // only to internal cancellations like the one thrown above.
            currentCoroutineContext().ensureActive()
            // If the state is still current, the cancellation came from somewhere else and is
            // propagated.
            if (storeCurrent(stillCurrent, epoch, snapshot, task)) throw e
            PushTargetResult076.STALE
        } catch (e: Exception) {
            // Errors become FAILED only while the state is still current; otherwise they are
            // reported as STALE.
            if (storeCurrent(stillCurrent, epoch, snapshot, task)) PushTargetResult076.FAILED
            else PushTargetResult076.STALE
        }
    }

    /**
     * Visibility is compared with the value captured at the start; the commit epoch is not
     * captured again.
     */
    private fun storeCurrent(
        stillCurrent: () -> Boolean,
        epoch: Long,
        snapshot: Pair<EpochCommitOpenHelper084.CapturedEpoch, Long>,
        task: PushTask128,
    ): Boolean =
        synchronized(tokens) {
            stillCurrent() && tokens.sessionEpoch == epoch &&
                visibility.current() == snapshot.second && binding() == task.inlineBinding128
        }

    private companion object {
        val CHAT_KEYS: Set<String> = setOf(
            "id", "type", "title", "avatarUrl", "peerId", "systemKey",
        )
        /**
         * Only message keys from this set are accepted; "replyToId", the pin fields and
         * "createdAt" may be left out.
         */
        val MESSAGE_KEYS: Set<String> = setOf(
            "id", "chatId", "senderId", "type", "text", "attachments",
            "reactions", "forwardedFrom", "replyToId", "clientId", "editedAt",
            "deletedAt", "createdAt", "pinnedAt", "pinnedById", "pinnedUntil",
            "sender", "replyTo",
        )
    }
}
