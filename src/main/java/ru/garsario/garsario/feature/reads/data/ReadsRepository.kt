package ru.garsario.garsario.feature.reads.data

import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import ru.garsario.garsario.core.cache.JsonDiskCache

/**
 * Unread counters of the family sections (events, announcements, voting) for the chat hub and the
 * badges. [refresh] asks the server (the last answer is kept on disk for the next start);
 * [markSeen] zeroes a section at once when its screen opens and tells the server.
 */
@Singleton
class ReadsRepository @Inject constructor(
    private val api: ReadsApi,
    private val disk: JsonDiskCache,
) {
    private val _unread = MutableStateFlow(SectionUnread())
    val unread: StateFlow<SectionUnread> = _unread.asStateFlow()
    private var restored = false

    /** Fetches the counters; failures propagate to the caller. */
    suspend fun refresh() {
        if (!restored) {
            restored = true
            disk.readObject(DISK_KEY)?.let { saved -> _unread.compareAndSet(SectionUnread(), SectionUnread.fromJson(saved)) }
        }
        val raw = api.unread()
        _unread.value = SectionUnread.fromJson(raw)
        disk.write(DISK_KEY, raw)
    }

    /** Marks [sectionKey] seen; a failed call is dropped (the next [refresh] brings the server's count back). */
    suspend fun markSeen(sectionKey: String) {
        _unread.update { it.seen(sectionKey) }
        try {
            api.markSeen(sectionKey)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
        }
    }

    private companion object {
        const val DISK_KEY = "reads_unread"
    }
}
