package ru.garsario.garsario.feature.settings.ui

import kotlin.math.abs
import ru.garsario.garsario.core.storage.LocalSettings

/** The text size steps the settings offer, one per [LocalSettings.TEXT_SCALES] value, in the same order. */
object TextSizeSteps {
    val labels: List<String> = listOf("Мелкий", "Обычный", "Крупный", "Очень крупный", "Огромный")

    /** The step nearest to [scale]. */
    fun indexOf(scale: Double): Int =
        LocalSettings.TEXT_SCALES.indices.minBy { abs(LocalSettings.TEXT_SCALES[it] - scale) }

    fun scaleAt(index: Int): Double =
        LocalSettings.TEXT_SCALES[index.coerceIn(LocalSettings.TEXT_SCALES.indices)]
}
