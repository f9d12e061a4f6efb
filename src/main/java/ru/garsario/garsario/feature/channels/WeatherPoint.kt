package ru.garsario.garsario.feature.channels

import java.time.Instant

/**
 * WeatherPoint - одна точка детального прогноза канала.
 */
data class WeatherPoint(
    val time: Instant,
    val temperature: Double,
    val symbol: String,
)
