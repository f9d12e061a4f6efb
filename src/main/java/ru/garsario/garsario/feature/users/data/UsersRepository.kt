package ru.garsario.garsario.feature.users.data

import java.io.File
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import ru.garsario.garsario.core.api.RequestSessionEpoch
import ru.garsario.garsario.core.cache.JsonDiskCache
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.auth.data.UserModel
import ru.garsario.garsario.feature.contacts.data.StoryContactMatch114

private const val DISK_SESSIONS = "sessions"

@Singleton
class UsersRepository @Inject constructor(private val api: UsersApi, private val auth: AuthRepository, private val disk: JsonDiskCache) {
    /**
     * Auth state is updated only after the server call returns without throwing.
     */
    suspend fun updateProfile(data: JsonObject): UserModel = api.updateProfile(data).also { auth.setUser(it) }

    suspend fun updateSettings(settings: JsonObject): UserModel {
        // Сливаем настройки по слоям: свежие с сервера служат базой, из payload берутся только поля,
        // изменённые относительно закэшированных настроек пользователя. Если свежие настройки
        // получить не удалось — payload отправляется как есть.
        val base = auth.state.value.user?.settingsObject ?: JsonObject(emptyMap())
        val fresh = runCatching { api.me().settingsObject }.getOrNull()
        val merged = if (fresh == null) settings else mergeSettings(base, settings, fresh)
        return api.updateSettings(buildJsonObject { put("settings", merged) }).also { auth.setUser(it) }
    }

    suspend fun changePassword(current: String, next: String) {
        api.changePassword(buildJsonObject {
            put("currentPassword", current); put("newPassword", next)
        })
    }

    suspend fun changeLogin(login: String): UserModel =
        api.changeLogin(buildJsonObject { put("login", login) }).also { auth.setUser(it) }

    suspend fun uploadAvatar(file: File): UserModel {
        val part = MultipartBody.Part.createFormData(
            "file", file.name, file.asRequestBody("image/jpeg".toMediaType())
        )
        return api.uploadAvatar(part).also { auth.setUser(it) }
    }

    /**
     * The disk copy is rewritten only when the fetch succeeds, so savedSessions returns the last
     * successful list.
     */
    suspend fun sessions(): List<JsonObject> = api.sessions().also { disk.writeObjects(DISK_SESSIONS, it) }
    suspend fun savedSessions(): List<JsonObject> = disk.readObjects(DISK_SESSIONS).orEmpty()
    suspend fun revokeAllSessions() {
        api.revokeAllSessions()
    }

    suspend fun revokeSession(id: String) {
        api.revokeSession(id)
    }

    suspend fun searchUsers(q: String): List<JsonObject> = api.search(q)
    suspend fun publicProfile(id: String): JsonObject =
        api.publicProfile(id).also { disk.write(profileKey(id), it) }

    /** Последний сохранённый на диске публичный профиль пользователя (без обращения к сети). */
    suspend fun savedPublicProfile(id: String): JsonObject? = disk.readObject(profileKey(id))

    private fun profileKey(id: String) = "user_$id"

    /** Контакты → пользователи приложения: номера отправляются на сервер для сопоставления. */
    suspend fun matchContacts(phones: List<String>): List<JsonObject> =
        api.matchContacts(buildJsonObject { put("phones", JsonArray(phones.map { JsonPrimitive(it) })) })

    /** Тот же подбор контактов, выполняемый в рамках сессии запроса [owner]. */
    internal suspend fun matchContactsCaptured080(phones: List<String>, owner: RequestSessionEpoch): List<JsonObject> =
        api.matchContactsCaptured080(
            buildJsonObject { put("phones", JsonArray(phones.map { JsonPrimitive(it) })) },
            owner
        )

    /** Подбор контактов для историй: владелец аккаунта и эпоха сессии проверяются до и после
     *  запроса; при их смене запрос отменяется. */
    internal suspend fun matchStoryContactsCaptured114(
        phones: List<String>,
        owner: RequestSessionEpoch
    ): JsonObject {
        // With no owner to capture, nothing is sent.
        val accountOwner = auth.captureUploadOwner071()
            ?: throw CancellationException("story_contacts_owner_changed")
        val body = StoryContactMatch114.body(phones)
        // Cancels if the session epoch moved past the captured owner, or if the account owner now
        // differs from the one captured at the start.
        fun checkOwner() {
            if (
                accountOwner.epoch != owner.value ||
                auth.captureUploadOwner071() != accountOwner
            ) {
                // A CancellationException makes callers treat an owner switch as cancellation, not
                // as a request error.
                throw CancellationException("story_contacts_owner_changed")
            }
        }

        checkOwner()
        currentCoroutineContext().ensureActive()
        val dto = api.matchStoryContactsCaptured114(body, owner)
        // Checked again after the response so a result fetched for a replaced account or session
        // is dropped.
        currentCoroutineContext().ensureActive()
        checkOwner()
        StoryContactMatch114.receipt(dto, phones.size)
        return dto
    }

}

/** Сшиваем settings по слоям (база/наше/свежее): наше берём только для ключей, которые payload
 *  изменил относительно базы (отсутствие ключа — удаление), остальное — из свежего. */
internal fun mergeSettings(base: JsonObject, mine: JsonObject, theirs: JsonObject): JsonObject {
    // Fields the payload did not touch come from the fresh server copy. Example: base {a:1,b:2},
    // mine {a:1,b:3}, theirs {a:5,b:2,c:7} gives {a:5,b:3,c:7}.
    val merged = theirs.toMutableMap()
    // The key set is a union, so a key present in base but missing from mine counts as a change
    // and is removed from the result.
    for (key in base.keys + mine.keys) {
        val mineValue = mine[key]
        if (mineValue == base[key]) continue // payload не менял — уступаем свежему
        if (mineValue == null) merged.remove(key) else merged[key] = mineValue
    }
    return JsonObject(merged)
}
