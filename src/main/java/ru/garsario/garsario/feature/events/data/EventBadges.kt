package ru.garsario.garsario.feature.events.data

import java.time.Duration
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import ru.garsario.garsario.core.storage.LocalSettings

/**
 * Счётчики событий по дням.
 *
 * Берёт все события ([EventsRepository.observe]`(null)`). Список в [counts] — живой поверх Room:
 * при подписке подтягивается от сервера и повторно по [EventsRepository.changes];
 * окно «Ближайших» берётся из [LocalSettings.eventBadgeDays].
 */
@Singleton
class EventBadges internal constructor(
    private val repo: EventsRepository,
    badgeDays: Flow<Int>,
    scope: CoroutineScope,
    private val zone: () -> ZoneId,
) {
    /** Все события, лениво и перезапускаемо; пока есть подписчик, обновляет их от сервера. */
    @OptIn(FlowPreview::class)
    private val allEvents: Flow<List<FamilyEvent>> = channelFlow {
        // Refresh runs alongside, so Room rows are sent before the network call ends.
        launch {
            refreshQuietly()
            // Bursts of change signals within 400 ms collapse into one refresh.
            repo.changes.debounce(CHANGES_DEBOUNCE_MS).collect { refreshQuietly() }
        }
        // A null result counts as no events, giving all-zero counts.
        repo.observe(null).collect { send(it ?: emptyList()) }
    }

    /**
     * Starts all-zero; upstream outlives the last subscriber by 5 s, so a quick resubscribe skips
     * a new refresh.
     */
    val counts: StateFlow<EventDayCounts> =
        combine(allEvents, badgeDays.distinctUntilChanged(), today()) { events, days, today ->
            computeEventCounts(events, days, today, zone())
        }.distinctUntilChanged()
            .stateIn(scope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MS), EventDayCounts())

    @Inject
    constructor(repo: EventsRepository, settings: LocalSettings, scope: CoroutineScope) :
        this(repo, settings.eventBadgeDays, scope, { ZoneId.systemDefault() })

    /** Подтянуть события в Room принудительно. */
    suspend fun refresh() = refreshQuietly()

    private suspend fun refreshQuietly() {
        try {
            repo.refresh(null)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // остаёмся на текущем Room-снимке
        }
    }

    /** Текущий день (локальная зона); эмитит сразу и затем при смене даты. */
    private fun today(): Flow<LocalDate> = flow {
        var now = ZonedDateTime.now(zone())
        emit(now.toLocalDate())
        while (true) {
            val nextDayStart = now.toLocalDate().plusDays(1).atStartOfDay(zone())
            // The extra second lands past midnight, so the next read yields the new date rather
            // than the old one again.
            delay(Duration.between(now, nextDayStart).toMillis() + 1_000L)
            now = ZonedDateTime.now(zone())
            emit(now.toLocalDate())
        }
    }

    private companion object {
        const val STOP_TIMEOUT_MS = 5_000L
        const val CHANGES_DEBOUNCE_MS = 400L
    }
}
