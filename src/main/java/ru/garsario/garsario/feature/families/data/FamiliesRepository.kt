package ru.garsario.garsario.feature.families.data

import java.io.File
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import ru.garsario.garsario.core.api.TokenStorage
import ru.garsario.garsario.core.cache.JsonDiskCache
import ru.garsario.garsario.core.realtime.SocketEvent
import ru.garsario.garsario.core.realtime.SocketService
import ru.garsario.garsario.feature.auth.data.SessionCleanupFence
import ru.garsario.garsario.feature.auth.data.SessionHooks

/**
 * Семьи: список «моих» семей и live-события.
 *
 * Репозиторий сам подписан на сокет, а ViewModel получают уже отфильтрованные семейные события
 * через [changes].
 */
@Singleton
class FamiliesRepository @Inject constructor(
    private val api: FamiliesApi,
    socket: SocketService,
    private val scope: CoroutineScope,
    /** Disk-кеш: последний список «моих» — экран показывается мгновенно, а не только после сети. */
    private val disk: JsonDiskCache = JsonDiskCache.disabled(),
    /**
     * Хранилище токенов, из которого берётся текущий `session_epoch`. При `null` эпоха события
     * не проверяется.
     */
    private val tokens: TokenStorage? = null,
) : SessionHooks {

    private val _mine = MutableStateFlow<List<Membership>?>(null)
    /** `null` = ещё не загружали; пустой список = семей нет. */
    val mine: StateFlow<List<Membership>?> = _mine.asStateFlow()

    /** `true`, после того как список «моих» получен из сети. */
    @Volatile
    var mineFresh: Boolean = false
        private set

    /**
     * Отфильтрованные семейные события. Это намеренно отдельный поток: репозиторий потребляет сырой
     * шареный [SocketService.events], а ViewModel-ы получают только семейную область.
     */
    private val _changes = MutableSharedFlow<SocketEvent>(
        extraBufferCapacity = 16,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val changes: SharedFlow<SocketEvent> = _changes.asSharedFlow()

    /** Подписка на события сокета на всё время жизни репозитория. */
    init {
        scope.launch {
            // Events are handled one at a time, so a network refresh triggered by one event delays
            // every event after it.
            socket.events.collect { event -> onSocketEvent084(event) }
        }
    }

    /**
     * Разбирает одно событие сокета: семейные события текущей эпохи сессии публикуются в [changes]
     * и при необходимости обновляют «мои семьи». Возвращает `true`, если событие принято.
     */
    internal suspend fun onSocketEvent084(event: SocketEvent): Boolean {
        try {
            if (!isFamilyEvent(event.name)) return false

            // The epoch comparison and the owner capture run under one lock, so the owner captured
            // is the one whose epoch matched. Without token storage, the lock falls back to the
            // repository itself.
            val captured = synchronized(tokens ?: this) {
                val t = tokens
                if (t == null) {
                    // With no token storage, every family event is accepted and bound to a null
                    // owner.
                    disk.captureOwner084(null)
                } else if (event.originEpoch084 != null &&
                    event.originEpoch084 == t.sessionEpoch &&
                    t.accessToken() != null
                ) {
                    disk.captureOwner084(t)
                } else {
                    // An event with no origin epoch, an epoch from another session, or no access
                    // token is dropped, and the function returns false.
                    null
                }
            } ?: return false

            // tryEmit never suspends here. With DROP_OLDEST, a slow collector loses the oldest of
            // the 16 buffered events instead of blocking the socket loop.
            captured.mutate { _changes.tryEmit(event) }
            if (refreshesMine(event.name)) {
                refreshMine(captured)
            }
            // The refresh may have taken a while, so ownership is checked again before the event
            // counts as accepted.
            captured.requireCurrent()
            return true
        } catch (cause: CancellationException) {
            // Событие сменившегося владельца отбрасывается; отмена самой корутины пробрасывается.
            coroutineContext.ensureActive()
            return false
        }
    }

    /** Полный серверный список «моих семей». */
    suspend fun fetchMine(): List<Membership> = fetchMine(disk.captureOwner084(tokens))

    private suspend fun fetchMine(captured: JsonDiskCache.CapturedOwner084): List<Membership> {
        // Checking the owner before the request avoids a network call on behalf of an owner that
        // is gone.
        captured.requireCurrent()
        val raw = try {
            api.mine(captured.request)
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            // If the owner changed during a failed request, that change surfaces instead of the
            // network error.
            captured.requireCurrent()
            throw cause
        }
        // A response that arrives after an owner change must not reach disk or memory.
        captured.requireCurrent()
        val list = parseMemberships(raw)
        // Raw objects are stored, including ones that failed to parse, and they are filtered again
        // on restore.
        disk.writeObjectsCaptured084(DISK_MINE, raw, captured)
        // The list and the freshness flag are set in the same mutate block, so they change
        // together.
        return captured.mutate {
            _mine.value = list
            mineFresh = true
            list
        }
    }

    /**
     * Восстанавливает список с диска только при отсутствии снимка в памяти. Устаревший диск не
     * переписывает уже принятый сетевой результат.
     */
    suspend fun restoreMine() = restoreMine(disk.captureOwner084(tokens))

    private suspend fun restoreMine(captured: JsonDiskCache.CapturedOwner084) {
        // A snapshot already in memory is never replaced by disk data.
        if (captured.mutate { _mine.value != null }) return
        val raw = disk.readObjectsCaptured084(DISK_MINE, captured)
        if (raw != null) {
            val saved = parseMemberships(raw)
            captured.mutate {
                // This is checked again because a fetch may have filled the list while the disk
                // was being read.
                if (_mine.value == null) _mine.value = saved
            }
        }
    }

    /**
     * Восстанавливает список с диска и обновляет его из сети, если сетевого результата ещё не было.
     */
    suspend fun ensureMine() {
        val captured = disk.captureOwner084(tokens)
        restoreMine(captured)
        // Once a network result has been accepted, the fetch is skipped. After logout, the flag is
        // false again.
        if (captured.mutate { !mineFresh }) refreshMine(captured)
    }

    /** Последняя сохранённая карточка семьи или `null`, если её нет или она не разбирается. */
    suspend fun savedDetail(id: String): FamilyDetail? =
        (disk.readObject(detailKey(id)))?.let { runCatching { FamilyDetail.fromJson(it) }.getOrNull() }

    /**
     * Entries that fail to parse are dropped. If none parse, the result is an empty list, not
     * null.
     */
    private fun parseMemberships(raw: List<JsonObject>): List<Membership> =
        raw.mapNotNull { runCatching { Membership.fromJson(it) }.getOrNull() }

    /**
     * Best-effort обновление: при ошибке возвращает текущий список из памяти, отмена пробрасывается.
     */
    suspend fun refreshMine(): List<Membership>? = refreshMine(disk.captureOwner084(tokens))

    private suspend fun refreshMine(captured: JsonDiskCache.CapturedOwner084): List<Membership>? =
        try {
            // If the disk read fails, the fetch still runs, unless the owner has changed.
            try { restoreMine(captured) } catch (cause: CancellationException) {
                throw cause
            } catch (_: Exception) {
                // Старый disk — только fallback, а не отмена сетевой попытки.
                captured.requireCurrent()
            }
            fetchMine(captured)
        } catch (cause: CancellationException) {
            throw cause
        } catch (_: Exception) {
            // On failure, the current in-memory list is returned, which may still be null.
            captured.mutate { _mine.value }
        }

    /** Создаёт семью; описание передаётся, только если оно непустое. */
    suspend fun create(name: String, description: String?): Family {
        val body = buildJsonObject {
            put("name", name)
            // An empty description is treated like null, so the key is omitted.
            if (!description.isNullOrEmpty()) put("description", description)
        }
        return Family.fromJson(api.create(body))
    }

    /** Поиск семей; записи, которые не разбираются, пропускаются. */
    suspend fun search(q: String): List<Family> =
        api.search(q).mapNotNull { payload -> runCatching { Family.fromJson(payload) }.getOrNull() }

    /** Сырая карточка семьи. */
    suspend fun getOne(id: String): JsonObject = api.getOne(id)

    /** Полная карточка семьи; ответ сохраняется на диск для [savedDetail]. */
    suspend fun getDetail(id: String): FamilyDetail {
        val payload = api.getOne(id)
        val detail = FamilyDetail.fromJson(payload)
        disk.write(detailKey(id), payload)
        return detail
    }

    // MARK: - Вступление и заявки

    /** Заявка на вступление с необязательным сообщением. */
    suspend fun join(familyId: String, message: String?) {
        // The message key is always sent, as JSON null when there is no message, unlike the
        // optional description in create.
        val body = buildJsonObject { if (message != null) put("message", message) else put("message", JsonNull) }
        api.join(familyId, body)
    }

    /** Ожидающие заявки на вступление в семью. */
    suspend fun pendingJoinRequests(familyId: String): List<JoinRequest> =
        api.requests(familyId).mapNotNull { payload -> runCatching { JoinRequest.fromJson(payload) }.getOrNull() }

    suspend fun approveMembership(id: String) {
        api.approveMembership(id)
    }

    suspend fun rejectMembership(id: String) {
        api.rejectMembership(id)
    }

    suspend fun uploadAvatar(familyId: String, file: File) {
        // The type comes only from the extension: "a.PNG" gives image/png, and "avatar" gives
        // image/jpeg.
        val request = file.asRequestBody(imageMediaType(file.name).toMediaType())
        api.uploadAvatar(familyId, MultipartBody.Part.createFormData("file", file.name, request))
    }

    suspend fun pendingFamilies(): List<JsonObject> = api.pending()

    suspend fun approveFamily(id: String) {
        api.approveFamily(id)
    }

    suspend fun rejectFamily(id: String) {
        api.rejectFamily(id)
    }

    /** Немедленный сброс данных пользователя в памяти. */
    override suspend fun wipeUserData() = clearForLogout()

    /**
     * Сбрасывает данные пользователя в памяти внутри [SessionCleanupFence]. `_changes` не хранит
     * replay, поэтому отдельной очистки не требует.
     */
    override suspend fun wipeUserData(fence: SessionCleanupFence) { fence.run { clearForLogout() } }

    private fun clearForLogout() {
        // Only memory is reset here, and disk entries remain. The next ensureMine therefore
        // restores from disk and fetches again.
        _mine.value = null
        mineFresh = false
    }

    companion object {
        private const val DISK_MINE = "families_mine"

        private fun detailKey(id: String) = "family_$id"

        /** События заявок (`membership*`) и семей (`family:*`). */
        fun isFamilyEvent(name: String): Boolean =
            name.startsWith("membership") || name.startsWith("family:")

        /** События, которые меняют список «моих семей». */
        fun refreshesMine(name: String): Boolean =
            name.startsWith("membership") || name == "family:updated" || name == "family:decision"

        /** MIME-тип картинки по расширению файла; по умолчанию `image/jpeg`. */
        fun imageMediaType(fileName: String): String =
            when (fileName.substringAfterLast('.', "").lowercase()) {
                "gif" -> "image/gif"
                "png" -> "image/png"
                "webp" -> "image/webp"
                else -> "image/jpeg"
            }
    }
}
