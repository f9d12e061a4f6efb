package ru.garsario.garsario.feature.events.data

import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit

/**
 * Чистое, тестируемое вычисление счётчиков из списка событий: относительно [today] в зоне [zone]
 * раскладывает события по дням. [windowDays] — дней в «Ближайших» (из [LocalSettings.eventBadgeDays]).
 */
fun computeEventCounts(
    events: List<FamilyEvent>,
    windowDays: Int,
    today: LocalDate = LocalDate.now(),
    zone: ZoneId = ZoneId.systemDefault(),
): EventDayCounts {
    var t = 0; var tm = 0; var da = 0; var w = 0
    for (e in events) {
        // Whole calendar days in zone, ignoring time of day: now 10:00, an event tomorrow at 00:10
        // gives 1. Past events are negative and counted nowhere; windowDays 3 covers 0, 1 and 2.
        val diff = ChronoUnit.DAYS.between(today, e.startsAt.atZone(zone).toLocalDate())
        if (diff == 0L) t++
        if (diff == 1L) tm++
        if (diff == 2L) da++
        if (diff >= 0L && diff < windowDays) w++
    }
    return EventDayCounts(today = t, tomorrow = tm, dayAfter = da, window = w)
}
