package ru.garsario.garsario.feature.events.data

/** Счётчики событий по дням. `window` — «Ближайшие» (N дней). */
data class EventDayCounts(val today: Int = 0, val tomorrow: Int = 0, val dayAfter: Int = 0, val window: Int = 0)
