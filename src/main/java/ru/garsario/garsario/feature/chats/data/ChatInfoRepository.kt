/*
 * Serves the chat info screens: members of a group or channel and groups shared with a user, read
 * from a JSON disk cache and refreshed from the server, plus leaving a group and uploading its
 * avatar. Leaving and member caching are bound to a captured session. A LeaveCapture093 or a
 * captured cache owner rechecks the user, the session epoch and the visibility value under the
 * tokens lock, and throws CancellationException once any of them has changed. captureLeave093 must
 * run before leaveGroup, which rechecks the capture after the request, around the cache write and
 * around the database delete. Common groups use plain cache reads and writes with no owner check.
 */
package ru.garsario.garsario.feature.chats.data

import androidx.room.withTransaction
import java.io.File
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Provider
import javax.inject.Singleton
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import ru.garsario.garsario.core.api.RequestSessionEpoch
import ru.garsario.garsario.core.api.TokenStorage
import ru.garsario.garsario.core.cache.JsonDiskCache
import ru.garsario.garsario.core.storage.db.AppDatabase
import ru.garsario.garsario.core.storage.db.EpochCommitOpenHelper084
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.chats.data.db.MessagesDao

/**
 * Данные экранов «инфо о чате»: список участников группы/канала и общие
 * группы с пользователем. Кэш на диске: сохранённое отдаётся сразу, свежий
 * ответ сервера его перезаписывает. Здесь же — выход из группы/канала.
 */
@Singleton
class ChatInfoRepository(
    private val api: ChatInfoApi,
    private val disk: JsonDiskCache,
    private val messagesDao: MessagesDao,
    private val chatsApi: ChatsApi,
    private val tokens: TokenStorage,
    private val db: AppDatabase,
    private val commitFactory: EpochCommitOpenHelper084,
    private val visibility: ChatVisibilityEpoch076,
    private val currentOwner: () -> String?,
) {
    /**
     * Constructor for injection; AuthRepository is resolved through Provider inside the lambda, so
     * the owner id comes from the auth state at each check, not at construction.
     */
    @Inject
    constructor(
        api: ChatInfoApi,
        disk: JsonDiskCache,
        messagesDao: MessagesDao,
        chatsApi: ChatsApi,
        tokens: TokenStorage,
        db: AppDatabase,
        commitFactory: EpochCommitOpenHelper084,
        visibility: ChatVisibilityEpoch076,
        auth: Provider<AuthRepository>,
    ) : this(
        api,
        disk,
        messagesDao,
        chatsApi,
        tokens,
        db,
        commitFactory,
        visibility,
        currentOwner = { auth.get().state.value.user?.id },
    )

    /**
     * Snapshots the tokens under their lock and builds a capture that holds only while the
     * expected owner is non-blank and still signed in, the session epoch equals the snapshot's,
     * and both the snapshot and the live access token exist; the trailing requireCurrent makes an
     * already stale capture fail at once.
     */
    fun captureLeave093(expectedOwner: String): LeaveCapture093 = synchronized(tokens) {
        val snapshot = tokens.snapshot()
        LeaveCapture093(expectedOwner, snapshot.epoch, tokens) {
            expectedOwner.isNotBlank() &&
                currentOwner() == expectedOwner &&
                tokens.sessionEpoch == snapshot.epoch &&
                tokens.accessToken() != null &&
                snapshot.access != null
        }.apply { requireCurrent() }
    }

    /** Покинуть группу/канал. После подтверждения сервера локально
     *  записывает пустой список участников и удаляет чат из базы — только
     *  пока [capture] актуален (тот же пользователь и та же сессия). */
    suspend fun leaveGroup(chatId: String, capture: LeaveCapture093) {
        capture.requireCurrent()
        // On a failed request the capture is rechecked first, so a session change surfaces as
        // CancellationException instead of the network error; cancellation is rethrown untouched.
        val ack = try {
            chatsApi.leaveGroup(chatId, RequestSessionEpoch(capture.epoch))
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            capture.requireCurrent()
            throw error
        }
        capture.requireCurrent()
        // Stops before any local change if the coroutine was cancelled while the request was in
        // flight.
        currentCoroutineContext().ensureActive()
        // A reply that GroupLeave093Rules does not accept for this chat ends the call with nothing
        // changed locally.
        if (!GroupLeave093Rules.acknowledged(chatId, ack)) {
            throw GroupLeaveAckException093()
        }
        // Снимки видимости и владельца кэша берутся под проверкой актуальности capture.
        val observations = capture.mutate {
            visibility.invalidate()
            commitFactory.capture()
        }
        val membersOwner = capture.mutate { membersOwner093() }
        // The cached entry is overwritten with an empty member list and a null role rather than
        // removed.
        val emptyMembers = JsonObject(mapOf("myRole" to JsonNull, "members" to JsonArray(emptyList())))
        disk.writeObjectsCaptured084(membersKey(chatId), listOf(emptyMembers), membersOwner)
        capture.requireCurrent()
        // The capture and the observations are checked before and after the delete inside the Room
        // transaction, so a session change during the delete throws inside it and Room rolls the
        // transaction back.
        withContext(observations) {
            db.withTransaction {
                capture.requireCurrent()
                observations.requireCurrent()
                db.chats().delete(chatId)
                capture.requireCurrent()
                observations.requireCurrent()
            }
        }
        capture.requireCurrent()
    }

    /**
     * Captures the cache directory owner and the current visibility value under the tokens lock;
     * the owner stays current only while that directory capture holds and visibility has not
     * changed.
     */
    private fun membersOwner093(): JsonDiskCache.CapturedOwner084 = synchronized(tokens) {
        val directory = disk.captureOwner084(tokens)
        val current = visibility.current()
        JsonDiskCache.CapturedOwner084(directory.request, directory.directory, tokens) {
            directory.requireCurrent()
            visibility.current() == current
        }
    }

    /**
     * One leave attempt's owner and session epoch; each check and each mutate action is
     * synchronized on the shared monitor, which is the tokens object.
     */
    class LeaveCapture093(
        val ownerId: String,
        internal val epoch: Long,
        private val monitor: Any,
        private val current: () -> Boolean,
    ) {
        fun requireCurrent() = mutate {}
        fun <T> mutate(action: () -> T): T = synchronized(monitor) {
            if (!current()) throw CancellationException("stale_group_leave_owner093")
            action()
        }
    }

    /** Загрузка аватара группы/канала multipart-запросом; возвращает ответ сервера. */
    suspend fun uploadGroupAvatar(chatId: String, file: File): JsonObject {
        // Only a .png extension, in any case, goes as image/png; any other file, including one
        // with no extension, goes as image/jpeg.
        val mediaType = if (file.extension.equals("png", ignoreCase = true))
            "image/png".toMediaType()
        else
            "image/jpeg".toMediaType()
        return api.uploadGroupAvatar(
            chatId,
            MultipartBody.Part.createFormData("file", file.name, file.asRequestBody(mediaType)),
        )
    }

    /**
     * Reads the owner-scoped entry first and falls back to the unscoped one; read or parse errors
     * give null, but a stale owner still throws.
     */
    suspend fun savedMembers(chatId: String): ChatMembers? {
        val owner = membersOwner093()
        return try {
            val body = (
                disk.readObjectsCaptured084(membersKey(chatId), owner)?.firstOrNull()
                    ?: disk.readObject(membersKey(chatId))
                )
            owner.requireCurrent()
            body?.let(ChatMembers::fromJson)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            owner.requireCurrent()
            null
        }
    }

    /**
     * The reply is cached only if the owner is still current after the request, and is parsed
     * after it is saved.
     */
    suspend fun members(chatId: String): ChatMembers {
        val owner = membersOwner093()
        val fresh = api.members(chatId, owner.request)
        owner.requireCurrent()
        disk.writeObjectsCaptured084(membersKey(chatId), listOf(fresh), owner)
        return ChatMembers.fromJson(fresh)
    }

    /**
     * Read or parse failures give null; items that CommonGroup.fromJson maps to null are dropped.
     */
    suspend fun savedCommon(userId: String): List<CommonGroup>? = runCatching {
        disk.readObjects(commonKey(userId))?.mapNotNull(CommonGroup::fromJson)
    }.getOrNull()

    /**
     * The raw server list is cached before filtering, so items dropped by fromJson remain in the
     * cache.
     */
    suspend fun common(userId: String): List<CommonGroup> {
        val fresh = api.common(userId)
        disk.writeObjects(commonKey(userId), fresh)
        return fresh.mapNotNull(CommonGroup::fromJson)
    }

    /** Идентификаторы чатов, в которых есть сообщения от пользователя [userId]. */
    suspend fun chatsWithSender(userId: String): Set<String> =
        messagesDao.chatsWithSender(userId).toSet()

    /**
     * The raw id is appended, so chat "42" is cached under "chat_members_42".
     */
    private fun membersKey(chatId: String) = "chat_members_$chatId"

    private fun commonKey(userId: String) = "chat_common_$userId"
}
