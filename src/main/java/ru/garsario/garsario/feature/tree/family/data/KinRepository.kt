package ru.garsario.garsario.feature.tree.family.data

import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.auth.data.UserModel
import ru.garsario.garsario.feature.chats.data.ChatListRepository
import ru.garsario.garsario.feature.chats.data.ChatsApi
import ru.garsario.garsario.feature.tree.family.FamilyPrefs
import ru.garsario.garsario.feature.tree.family.KinMatch
import ru.garsario.garsario.feature.tree.family.KinSettings
import ru.garsario.garsario.feature.tree.family.KinTree
import ru.garsario.garsario.feature.users.data.UsersRepository

/**
 * Источник истины генеалогического дерева — профиль пользователя.
 *
 * Дерево хранится в объекте настроек профиля (см. [KinSettings.withTree], [KinTree]).
 *
 * Оформление семей ([prefs]) хранится в том же объекте настроек.
 */
@Singleton
class KinRepository @Inject constructor(
    private val auth: AuthRepository,
    private val users: UsersRepository,
    private val chatsApi: ChatsApi,
    private val chatList: ChatListRepository,
    scope: CoroutineScope,
) {

    /** Текущий пользователь из общего состояния авторизации. */
    val user: StateFlow<UserModel?> = auth.state
        .map { it.user }
        .distinctUntilChanged()
        .stateIn(scope, SharingStarted.Eagerly, auth.state.value.user)

    /** Изменение дерева, ещё не записанное в профиль. */
    private val pending = MutableStateFlow<KinTree?>(null)

    /**
     * Дерево, выведенное из профиля — либо только что сохранённое. Следуем за текущим
     * пользователем: при входе/смене аккаунта дерево перестраивается заново.
     */
    val tree: StateFlow<KinTree?> = combine(
        user.map { u -> u?.let(KinTree::fromUser) },
        pending,
    ) { fromProfile, saving -> saving ?: fromProfile }
        .stateIn(scope, SharingStarted.Eagerly, auth.state.value.user?.let(KinTree::fromUser))

    /** Сериализует записи настроек, чтобы параллельные правки не теряли друг друга. */
    private val writeLock = Mutex()

    /**
     * Изменить дерево. Блок мутирует копию текущего дерева и возвращает, нужно ли её сохранять;
     * копия сразу видна в [tree] и записывается в настройки профиля. Возвращает true, если запись выполнена.
     */
    suspend fun update(change: KinTree.() -> Boolean): Boolean = writeLock.withLock {
        // No tree means no signed-in user, so nothing can be changed.
        val current = tree.value ?: return@withLock false
        val next = current.copy()
        // The block runs on copy(). Returning false leaves pending and tree untouched.
        if (!next.change()) return@withLock false
        // Published before the write so tree shows the change at once. Cleared in finally, so on
        // success or on a thrown error tree falls back to the profile value.
        pending.value = next
        // Without a signed-in user nothing is written, and pending is reset so the unsaved copy
        // does not linger in tree.
        val me = auth.state.value.user ?: return@withLock false.also { pending.value = null }
        try {
            // Settings are read from the current user inside writeLock, so this read-modify-write
            // cannot overwrite a concurrent savePrefs or update.
            users.updateSettings(KinSettings.withTree(me.settingsObject, next))
            true
        } finally {
            pending.value = null
        }
    }

    /**
     * Оформление семьи ([familyId]) из настроек профиля — «истина».
     * Следует за текущим пользователем.
     */
    fun prefs(familyId: String): Flow<FamilyPrefs> =
        user.map { u -> KinSettings.readFamilyPrefs(u?.settingsObject, familyId) }
            .distinctUntilChanged()

    /** Оформление семьи прямо сейчас (из актуального состояния пользователя). */
    fun prefsNow(familyId: String): FamilyPrefs =
        KinSettings.readFamilyPrefs(user.value?.settingsObject, familyId)

    /** Сохранить оформление семьи в профиль (полное значение). */
    suspend fun savePrefs(familyId: String, prefs: FamilyPrefs): Unit = writeLock.withLock {
        // Skipped silently when nobody is signed in. It shares writeLock with update, so neither
        // overwrites the other's settings.
        val me = auth.state.value.user ?: return@withLock
        users.updateSettings(KinSettings.withFamilyPrefs(me.settingsObject, familyId, prefs))
    }

    /** Загрузить картинку и вернуть URL. Пусто, если сервер не вернул URL. */
    suspend fun uploadImage(file: File): String {
        // Always declared as JPEG, whatever the file holds.
        val body = file.asRequestBody("image/jpeg".toMediaType())
        val part = MultipartBody.Part.createFormData("file", file.name, body)
        val res = chatsApi.upload(part)
        // A missing, non-string or numeric url yields "", never an exception.
        return (res["url"] as? JsonPrimitive)?.takeIf { it.isString }?.content.orEmpty()
    }

    /**
     * Entries that KinMatch.fromJson cannot parse are dropped, not reported.
     */
    suspend fun searchUsers(q: String): List<KinMatch> =
        users.searchUsers(q).mapNotNull(KinMatch::fromJson)

    /** ID личного чата с пользователем. */
    suspend fun directChatWith(userId: String): String =
        chatList.createDirect(userId)["id"]?.let { (it as? JsonPrimitive)?.content }
            ?: error("нет id чата")
}
