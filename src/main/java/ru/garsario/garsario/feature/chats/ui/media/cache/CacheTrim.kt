package ru.garsario.garsario.feature.chats.ui.media.cache

import java.io.File

/**
 * Логика LRU-выселения кэша на файлах.
 * Выселяем самые давно использованные, пока суммарный размер > maxBytes.
 * Записи из keep не трогаем.
 */
object CacheTrim {
    /** Бюджет frame-cache. */
    const val FRAMES_MAX_BYTES = 50L * 1024L * 1024L

    /** Бюджет файлового кэша медиа: 300 МБ. */
    const val FILES_MAX_BYTES = 300L * 1024L * 1024L

    /** Entry — размер и момент последнего использования сущности кэша. */
    data class Entry(val key: String, val bytes: Long, val lastUsed: Long)

    /**
     * Picks least recently used entries until the rest fit maxBytes. For example, 30+30+30 MB with
     * a 50 MB budget yields the two oldest entries.
     */
    fun victims(
        entries: List<Entry>,
        maxBytes: Long,
        keep: Set<String> = emptySet(),
    ): List<Entry> {
        var total = entries.sumOf { it.bytes }
        if (total <= maxBytes) return emptyList()
        val out = mutableListOf<Entry>()
        for (e in entries.sortedBy { it.lastUsed }) {
            if (total <= maxBytes) break
            // Kept entries still count toward the total, so the result can leave it above
            // maxBytes.
            if (e.key in keep) continue
            out += e
            total -= e.bytes
        }
        return out
    }

    /** Отмечает [file] как использованный в момент [now]; ошибки игнорируются. */
    fun touch(file: File, now: Long = System.currentTimeMillis()) {
        runCatching { file.setLastModified(now) }
    }

    /**
     * Выселяет файлы [dir] (кроме `.part`) по бюджету [maxBytes], затем удаляет опустевшие
     * подкаталоги. Файлы из [keep] не трогаем.
     */
    fun trim(dir: File, maxBytes: Long, keep: Set<File> = emptySet()) {
        try {
            // Files ending in .part are neither counted nor deleted.
            val entries = dir.walkTopDown()
                .filter { it.isFile && !it.name.endsWith(".part") }
                .toList()
                .map { Entry(it.path, it.length(), it.lastModified()) }
            // Keep entries are matched by path string, so they must use the same path form that
            // walking dir produces.
            val keepKeys = keep.map { it.path }.toSet()
            for (victim in victims(entries, maxBytes, keepKeys)) {
                File(victim.key).delete()
            }
            // Bottom-up order removes emptied children before their parents are checked; dir
            // itself is never deleted.
            for (sub in dir.walkBottomUp().filter { it.isDirectory && it != dir }) {
                if (sub.list()?.isEmpty() == true) sub.delete()
            }
        } catch (e: Exception) {
            // Ошибки обхода и удаления игнорируются.
        }
    }
}
