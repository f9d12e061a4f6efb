package ru.garsario.garsario.feature.channels

/** WeatherDay - дневной минимум и максимум канала. */
data class WeatherDay(
    val date: String,
    val low: Double,
    val high: Double,
    val symbol: String,
)
