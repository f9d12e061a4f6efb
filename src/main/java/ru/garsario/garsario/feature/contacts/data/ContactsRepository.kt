package ru.garsario.garsario.feature.contacts.data

import javax.inject.Inject
import javax.inject.Singleton

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.ensureActive
import kotlinx.serialization.json.JsonObject

import ru.garsario.garsario.core.api.RequestSessionEpoch
import ru.garsario.garsario.core.cache.JsonDiskCache
import ru.garsario.garsario.feature.users.data.UsersRepository

/**
 * Друзья из телефонной книги: читаем локальную книгу, сверяем номера с
 * сервером, кешируем ответ.
 */
@Singleton
class ContactsRepository internal constructor(
    private val numbers: suspend () -> List<String>,
    private val match: suspend (List<String>) -> List<JsonObject>,
    private val disk: JsonDiskCache = JsonDiskCache.disabled(),
    private val localNames: ContactNames? = null,
    private val completeNumbers114: suspend () -> List<String> = numbers,
    private val capturedMatch114: suspend (List<String>, RequestSessionEpoch) -> JsonObject =
        { _, _ -> error("story_contacts_strict_match_required") },
) {
    @Inject
    constructor(
        phoneBook: PhoneBook,
        users: UsersRepository,
        disk: JsonDiskCache,
        localNames: ContactNames,
    ) : this(
        numbers = phoneBook::numbers,
        match = users::matchContacts,
        disk = disk,
        localNames = localNames,
        completeNumbers114 = phoneBook::snapshotNumbers114,
        capturedMatch114 = users::matchStoryContactsCaptured114,
    )

    /**
     * Полная аудитория из телефонной книги. Перед чтением книги и после него
     * проверяем, что корутина жива и владелец не сменился. Подготовленный набор
     * номеров целиком отдаём в [StoryContactMatch114.fencedReceipt].
     */
    internal suspend fun completeAudience114(
        tag: RequestSessionEpoch,
        checkOwner: () -> Unit = {},
    ): List<String> {
        // Cancellation and owner are checked before and after reading the book, so a dead or
        // reassigned call neither reads contacts nor passes stale numbers on.
        coroutineContext.ensureActive()
        checkOwner()
        val numbers = completeNumbers114()
        coroutineContext.ensureActive()
        checkOwner()
        val phones = StoryContactMatch114.prepare(numbers)
        // The same prepared list goes to the match, with the same owner check.
        return StoryContactMatch114.fencedReceipt(phones, checkOwner) {
            capturedMatch114(phones, tag)
        }
    }

    /**
     * Нормализуем номера, бьём чанками и сверяем порциями.
     * Исключения не глотаем: отмена и ошибки API/кеша уходят наверх.
     */
    suspend fun findInPhoneBook(): List<MatchedContact> {
        val phones = ContactPhones.prepare(numbers())
        // An empty book returns early: no match requests, and the saved cache is left untouched.
        if (phones.isEmpty()) return emptyList()
        val accumulated = mutableListOf<JsonObject>()
        ContactPhones.chunks(phones).forEach { batch ->
            accumulated += match(batch)
        }
        // Сохраняем объекты ответа сервера как есть.
        disk.writeObjects(DISK_KEY, accumulated)
        localNames?.refresh()
        return arrange(accumulated)
    }

    /**
     * Чтение кеша. null, если в кеше ничего нет. Имена не обновляем, отдаём
     * то, что уже известно.
     */
    suspend fun saved(): List<MatchedContact>? =
        disk.readObjects(DISK_KEY)?.let(::arrange)

    /**
     * Каждая сохранённая запись проходит разбор; битые строки пропускаем, чтобы
     * одна из них не роняла весь список.
     */
    private fun arrange(accumulated: List<JsonObject>): List<MatchedContact> {
        val parsed = accumulated.mapNotNull { object_ ->
            runCatching { MatchedContact.fromJson(object_) }.getOrNull()
        }
        // The local name always replaces any parsed name, and becomes null when no name source is
        // given.
        val named = parsed.map { contact -> contact.copy(localName = localNames?.name(contact.id)) }
        return ContactOrder.arrange(named)
    }

    private companion object {
        /**
         * The same key serves writing and reading, so changing it orphans saved results.
         */
        const val DISK_KEY = "contacts_matched"
    }
}
