/*
 * Turns a channel's raw weather JSON into a typed snapshot and draws it as a gradient card.
 * ChannelWeather.parse checks the payload and returns null on any mismatch or exception, so the
 * card only receives objects that have a current temperature and an update time. Hourly and daily
 * entries that fail are dropped one by one instead. The card maps symbol codes to glyphs through
 * weatherSymbol, formats times in the Moscow zone, and keeps only its expanded flag as local
 * state.
 */
package ru.garsario.garsario.feature.channels

import java.time.Instant
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.Composable
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.math.roundToInt
import ru.garsario.garsario.ui.motion.Surface
import ru.garsario.garsario.ui.motion.TextButton

data class ChannelWeather(
    val updatedAt: Instant,
    val temperature: Double,
    val description: String,
    val symbol: String,
    val wind: Double?,
    val hourly: List<WeatherPoint>,
    val daily: List<WeatherDay>
) {
    /**
     * True once the update is more than three hours (10800 seconds) older than now; updated at
     * 12:00 and checked at 15:01 gives true, while 15:00 exactly gives false because isBefore is
     * strict.
     */
    fun stale(now: Instant = Instant.now()): Boolean =
        updatedAt.isBefore(now.minusSeconds(3 * 60 * 60))

    companion object {
        // Any failure inside, such as a cast or Instant.parse throwing, is caught by runCatching
        // and becomes null; the bare return null statements leave parse directly, since
        // runCatching is inline.
        fun parse(raw: JsonObject?, channelId: String): ChannelWeather? = runCatching {
            if (raw == null || raw.string("channelId") != channelId) return null
            // Only version 1 is accepted; a missing or non-integer version also fails here.
            if ((raw["version"] as? JsonPrimitive)?.intOrNull != 1) return null
            // A missing or non-object current field makes this cast throw, which ends as a null
            // result.
            val current = raw["current"] as JsonObject
            val updatedAt = Instant.parse(raw.string("updatedAt") ?: return null)
            // Reject data stamped more than five minutes in the future
            if (updatedAt.isAfter(Instant.now().plusSeconds(300))) return null
            val temperature = current.number("temperature") ?: return null
            // Only the first 12 entries are considered, and invalid ones are removed after that,
            // so the list can hold fewer than 12; an entry without a parseable time or temperature
            // is skipped rather than failing the whole parse.
            val hourly = (raw["hourly"] as? JsonArray).orEmpty().take(12).mapNotNull {
                runCatching {
                    val item = it as JsonObject
                    WeatherPoint(
                        Instant.parse(item.string("time") ?: return@runCatching null),
                        item.number("temperature") ?: return@runCatching null,
                        item.string("symbol").orEmpty()
                    )
                }.getOrNull()
            }
            // Same per-item rule for up to 7 days; low and high are both required, while the date
            // stays an unparsed string that the card formats later.
            val daily = (raw["daily"] as? JsonArray).orEmpty().take(7).mapNotNull {
                runCatching {
                    val item = it as JsonObject
                    WeatherDay(
                        item.string("date") ?: return@runCatching null,
                        item.number("low") ?: return@runCatching null,
                        item.number("high") ?: return@runCatching null,
                        item.string("symbol").orEmpty()
                    )
                }.getOrNull()
            }
            // Description and symbol fall back to empty strings and wind stays null when absent,
            // so only temperature and updatedAt are mandatory.
            ChannelWeather(
                updatedAt,
                temperature,
                current.string("description").orEmpty(),
                current.string("symbol").orEmpty(),
                current.number("wind"),
                hourly,
                daily
            )
        }.getOrNull()

        // Non-finite values such as NaN count as absent, which keeps them away from roundToInt in
        // the card, since roundToInt throws on NaN.
        private fun JsonObject.number(key: String): Double? =
            (this[key] as? JsonPrimitive)?.doubleOrNull?.takeIf { it.isFinite() }
    }
}

/**
 * Checks run in order and the first match wins: a code containing both rain and thunder gets the
 * thunder glyph, and one with snow and rain gets snow. Anything unmatched, including an empty
 * string, falls through to the cloud glyph.
 */
fun weatherSymbol(code: String): String = when {
    code.contains("thunder") -> "⛈"
    code.contains("snow") -> "❄"
    code.contains("rain") || code.contains("sleet") -> "🌧"
    code.contains("fog") -> "🌫"
    // Clear sky picks the moon glyph only when the code also mentions night.
    code.contains("clearsky") -> if (code.contains("night")) "☾" else "☀"
    code.contains("fair") || code.contains("partlycloudy") -> "⛅"
    else -> "☁"
}

@Composable
fun ChannelWeatherCard(
    weather: ChannelWeather,
    modifier: Modifier = Modifier
) {
    // Starts expanded; the button below toggles it, and remember keeps it across recompositions.
    var expanded by remember { mutableStateOf(true) }
    // Night is tested before rain, so a symbol containing both gets the first gradient.
    val colors =
        if (weather.symbol.contains("night")) {
            listOf(Color(0xFF172344), Color(0xFF394C73))
        } else if (weather.symbol.contains("rain")) {
            listOf(Color(0xFF365B75), Color(0xFF77949E))
        } else listOf(Color(0xFF277AB1), Color(0xFF75B9D1))
    // Zone and formatter are built once and reused on recomposition; the HH:mm formatter needs the
    // zone to be able to format an Instant.
    val zone = remember { ZoneId.of("Europe/Moscow") }
    val time = remember { DateTimeFormatter.ofPattern("HH:mm").withZone(zone) }
    val uriHandler = LocalUriHandler.current
    BoxWithConstraints(modifier.fillMaxWidth().padding(8.dp)) {
        // Widths of 340dp and up get the larger padding and temperature text.
        val twoPane = maxWidth >= 340.dp
        // The surface is at least as tall as the minimum height passed down through
        // BoxWithConstraints.
        Surface(
            Modifier.fillMaxWidth().heightIn(min = minHeight),
            RoundedCornerShape(26.dp), Color.Transparent
        ) {
            Column(Modifier.background(Brush.verticalGradient(colors)).padding(if (twoPane) 20.dp else 12.dp), Arrangement.Center, Alignment.CenterHorizontally) {
            Text("Владикавказ", color = Color.White, style = MaterialTheme.typography.titleLarge)
            Text("${weatherSymbol(weather.symbol)}  ${weather.temperature.roundToInt()}°", color = Color.White, fontSize = if (twoPane) 64.sp else 48.sp)
            Text(weather.description, color = Color.White)
            Text(
                "Прогноз сейчас · ветер ${weather.wind?.let { "${it.roundToInt()} м/с" } ?: "—"}",
                color = Color.White, style = MaterialTheme.typography.bodySmall
            )
            // stale() reads the current clock, so this wording only switches when the card
            // recomposes.
            Text(
                if (weather.stale()) "Данные устарели · обновлено ${time.format(weather.updatedAt)}" else
                    "Обновлено ${time.format(weather.updatedAt)} · МСК",
                color = Color.White, style = MaterialTheme.typography.bodySmall
            )
            Spacer(Modifier.height(14.dp))
            // Hourly items scroll sideways inside a translucent strip, so up to twelve entries fit
            // on narrow screens.
            Row(
                Modifier.fillMaxWidth().background(Color.White.copy(0.12f), RoundedCornerShape(16.dp))
                    .horizontalScroll(rememberScrollState()).padding(10.dp),
                Arrangement.spacedBy(18.dp), Alignment.Top
            ) {
                weather.hourly.forEach { hour ->
                    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(time.format(hour.time), color = Color.White, style = MaterialTheme.typography.labelSmall)
                        Text(weatherSymbol(hour.symbol), color = Color.White, fontSize = 25.sp)
                        Text("${hour.temperature.roundToInt()}°", color = Color.White)
                    }
                }
            }
            // The collapsed label counts the days that survived parsing, which can be fewer than
            // seven.
            TextButton(
                onClick = { expanded = !expanded },
                colors = ButtonDefaults.textButtonColors(contentColor = Color.White)
            ) { Text(if (expanded) "Свернуть прогноз" else "Прогноз на ${weather.daily.size} дней") }
            if (expanded) {
                weather.daily.forEach { day ->
                    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), Arrangement.SpaceBetween, Alignment.Top) {
                        // A date not in ISO yyyy-MM-dd form makes LocalDate.parse throw, and the
                        // raw string is shown instead of dd.MM.
                        val date = runCatching {
                            LocalDate.parse(day.date).format(
                                DateTimeFormatter.ofPattern("dd.MM")
                            )
                        }.getOrDefault(day.date)
                        Text(date, color = Color.White); Text(weatherSymbol(day.symbol), color = Color.White)
                        Text("${day.low.roundToInt()}°  —  ${day.high.roundToInt()}°", color = Color.White)
                    }
                }
            }
            Text("Модельный прогноз, не показания станции", color = Color.White, style = MaterialTheme.typography.labelSmall)
            // Opens the data source's license page through the platform URI handler.
            TextButton(
                { uriHandler.openUri("https://api.met.no/doc/License") },
                colors = ButtonDefaults.textButtonColors(contentColor = Color.White)
            ) { Text("Источник: MET Norway locationforecast") }
            }
        }
    }
}
