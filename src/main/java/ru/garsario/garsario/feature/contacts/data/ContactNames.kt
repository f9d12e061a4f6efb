package ru.garsario.garsario.feature.contacts.data

import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import ru.garsario.garsario.core.api.TokenStorage
import ru.garsario.garsario.core.cache.JsonDiskCache
import ru.garsario.garsario.feature.users.data.UsersRepository

// Адресная книга телефона для экрана контактов. Не чаще раза в минуту (кэш в памяти)
// читаем НОМЕРА из телефонной книги, меняем на user_id (users.matchContacts) и
// запоминаем user_id → имя книги. Без разрешения READ_CONTACTS — просто пусто.
@Singleton
class ContactNames @Inject constructor(
    private val book: PhoneBook,
    private val users: UsersRepository,
    private val disk: JsonDiskCache,
    private val aliases: ContactAliases080,
    private val scope: CoroutineScope,
    private val tokens: TokenStorage? = null,
) : ContactNameLookup {

    private val mutex = Mutex()
    private var lastRefresh = 0L
    private val _names = MutableStateFlow<Map<String, String>>(emptyMap()) // userId → имя из книги

    // Имена книги, объединённые с переопределениями из aliases.
    override val names: StateFlow<Map<String, String>> =
        combine(_names, aliases.names) { book, aliasMap -> mergedContactNames080(book, aliasMap) }
            .stateIn(scope, SharingStarted.Eagerly, emptyMap())

    override fun name(userId: String?): String? =
        userId?.let { aliases.names.value[it] ?: _names.value[it] }

    // Имя для уведомления: сначала имена в памяти; иначе берём телефон пользователя
    // из disk-кэша contacts_matched и ищем его в живой книге только для этого пользователя.
    override suspend fun notificationName(userId: String?): String? {
        if (userId.isNullOrBlank()) return null
        // Names already in memory, including aliases, skip the disk and book read.
        name(userId)?.let { return it }
        if (!book.hasPermission()) return null
        val owner = disk.captureOwner084(tokens)
        return try {
            val matches = disk.readObjectsCaptured084("contacts_matched", owner).orEmpty()
                .mapNotNull { runCatching { MatchedContact.fromJson(it) }.getOrNull() }
            val phone = matches.firstOrNull { it.id == userId }?.phone ?: return null
            val key = phoneKey(phone) ?: return null
            val entries = withContext(Dispatchers.IO) { book.entries() }
            // Ответ собирается под захваченным owner, с повторной проверкой разрешения.
            owner.mutate {
                // Permission is checked again because the book entries were read earlier; if
                // access was revoked meanwhile, no name is returned.
                if (book.hasPermission()) {
                    entries.firstOrNull { phoneKey(it.number) == key }?.name
                } else null
            }?.takeIf { it.isNotBlank() }
        } catch (e: CancellationException) {
            // Cancellation must propagate, so it is rethrown before the generic catch below turns
            // every failure into null.
            throw e
        } catch (e: Exception) {
            null
        }
    }

    // Сбросить имена книги и таймер обновления.
    fun clear() {
        _names.value = emptyMap()
        lastRefresh = 0L
    }

    // Пересчитать имена книги: не чаще раза в минуту. Всё под мьютексом, чтобы
    // параллельные вызовы не затирали _names. CancellationException пробрасывается;
    // при SecurityException имена сбрасываются, остальные сбои гасим: имена — вспомогательные.
    suspend fun refresh(): Unit = mutex.withLock {
        try {
            if (!book.hasPermission()) {
                // clear() also zeroes lastRefresh, so a refresh after permission is granted again
                // is not held back by the one-minute limit.
                clear()
                return@withLock
            }
            // The interval is 60 000 ms, one minute. Because lastRefresh starts at 0, the first
            // call always reads the book.
            if (System.currentTimeMillis() - lastRefresh < 60_000) return@withLock

            val entries = book.entries()
            // Entries with no usable phone key or a blank name are dropped. If two entries share a
            // key, associate keeps the later one.
            val byNumber = entries.mapNotNull { e -> phoneKey(e.number)?.let { it to e.name?.takeIf(String::isNotBlank) } }
                .filter { it.second != null }.associate { it.first to it.second!! }
            // disk-кэш contacts_matched отдаём сразу, до ответа сервера.
            disk.readObjects("contacts_matched")
                ?.mapNotNull { runCatching { MatchedContact.fromJson(it) }.getOrNull() }
                ?.let { cached -> _names.value = namesFor(cached, byNumber) }

            // Номера нормализуем и сверяем с сервером порциями.
            val phones = ContactPhones.prepare(entries.map { it.number })
            // Chunks are matched one after another. If any chunk throws, nothing is written and
            // the cached names stay.
            val matched = buildList {
                for (chunk in ContactPhones.chunks(phones)) addAll(users.matchContacts(chunk))
            }
            disk.writeObjects("contacts_matched", matched)
            _names.value = namesFor(
                matched.mapNotNull { runCatching { MatchedContact.fromJson(it) }.getOrNull() },
                byNumber,
            )
            // This is set only after the server match and disk write succeed, so any failure
            // leaves the old time and the next call retries.
            lastRefresh = System.currentTimeMillis()
        } catch (e: CancellationException) {
            throw e
        } catch (e: SecurityException) {
            // Permission was lost during the read. Names are emptied, but lastRefresh is left
            // unchanged.
            _names.value = emptyMap()
        } catch (e: Exception) {
        }
    }

    // user_id → имя из книги для контактов, чей телефон есть в книге.
    private fun namesFor(matched: List<MatchedContact>, byNumber: Map<String, String>): Map<String, String> =
        matched.mapNotNull { c ->
            val phoneName = c.phone?.let { phoneKey(it) }?.let { byNumber[it] } ?: return@mapNotNull null
            c.id to phoneName
        }.toMap()
}
