package ru.garsario.garsario.core.runtime

import java.util.ArrayDeque
import javax.inject.Inject
import javax.inject.Singleton

// Буфер диагностики: OPT-IN (по умолчанию выкл), пуст до включения. Привязан к
// ВЛАДЕЛЬЦУ-аккаунту: при смене владельца или очистке буфер опустошается,
// поэтому сэмплы одного аккаунта не уходят другому.
@Singleton
class DiagnosticBuffer @Inject constructor() {
    /**
     * Volatile because it is read and written outside the synchronized methods; account() and
     * clear() reset it to false.
     */
    @Volatile var enabled: Boolean = false

    /** Владелец-аккаунт нынешней телеметрии; null — буфер не принадлежит никому. */
    @Volatile private var owner: String? = null

    private val entries = ArrayDeque<DiagnosticSample>()

    /** Зафиксировать владельца телеметрии. Смена владельца ОЧИЩАЕТ пул И
     *  СБРАСЫВАЕТ enabled в false. Идемпотентно для того же владельца. */
    @Synchronized fun account(user: String?) {
        if (owner != user) {
            owner = user
            entries.clear()
            enabled = false
        }
    }

    @Synchronized fun currentOwner(): String? = owner

    /**
     * The default expectedOwner is read on every call, so callers with no captured owner match
     * whoever owns the buffer now.
     */
    @Synchronized fun add(sample: DiagnosticSample, expectedOwner: String? = owner) {
        // Запись принимается только при включённом сборе и если текущий owner
        // совпадает с expectedOwner сэмпла; без владельца сэмпл отбрасывается.
        if (!enabled) return
        // The owner is null after account(null) or clear(), so nothing is recorded then.
        if (expectedOwner == null || owner != expectedOwner) return
        if (sample.kind !in ALLOWED_KINDS) return
        if (sample.outcome !in ALLOWED_OUTCOMES) return
        // Caps the buffer at MAX (100) by dropping the oldest sample.
        if (entries.size >= MAX) entries.removeFirst()
        // Clamps to 0..600 000 ms, so -5 becomes 0 and 900 000 becomes 600 000.
        entries.addLast(sample.copy(durationMs = sample.durationMs.coerceIn(0, 600_000)))
    }

    /** Батч на доставку — только если буфер включён И принадлежит аккаунту [user]
     *  (иначе пусто). */
    @Synchronized fun take(user: String, max: Int = 20): List<DiagnosticSample> {
        if (!enabled || owner != user) return emptyList()
        // Oldest first: with 30 entries and max 20, it returns 20 and leaves 10. A negative max
        // makes List() throw.
        return List(minOf(max, entries.size)) { entries.removeFirst() }
    }

    @Synchronized fun clear() { entries.clear(); enabled = false; owner = null }

    private companion object {
        const val MAX = 100
        val ALLOWED_KINDS = setOf("http", "upload", "sync", "crash")
        val ALLOWED_OUTCOMES = setOf("ok", "network", "4xx", "5xx", "cancelled")
    }
}
