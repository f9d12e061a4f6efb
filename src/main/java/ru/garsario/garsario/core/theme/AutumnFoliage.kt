package ru.garsario.garsario.core.theme

import kotlin.math.roundToInt

/**
 * Чистая математика осенних листьев.
 *
 * Параметры: density 0–100, speed 0–100, lightening 0–100 (дефолты density и speed — 70).
 */
object AutumnFoliage {

    /** Кол-во листьев = `round(0…100 · 6/70)`. Дефолт 70 → **6**. */
    fun count(density: Int): Int {
        val d = density.coerceIn(0, 100).toFloat()
        // Density 35 gives 3 leaves, 100 gives 8.57, rounded to 9, and 0 gives none.
        return (d * 6f / 70f).roundToInt()
    }

    /** Множитель скорости = `speed/70`. */
    fun speedMultiplier(speed: Int): Float = speed.coerceIn(0, 100).toFloat() / 70f

    /** Размер листа: 22/26/30dp по `index % 3`, увеличенный в 1.5 раза; дальние листья × 0.7. */
    fun sizeDp(index: Int, distant: Boolean): Float {
        // Index 0/1/2 gives 22/26/30, boosted to 33/39/45, and distant to about 23.1/27.3/31.5.
        val base = 22f + (index % 3) * 4f
        val boosted = base * 1.5f
        return if (distant) boosted * 0.7f else boosted
    }

    /** Длительность цикла падения: `14 + (index % 6)·2.7` с; дальние листья в 1.6 раза медленнее. */
    fun cycleSeconds(distant: Boolean, index: Int = 0): Float {
        val base = 14f + (index % 6) * 2.7f
        return if (distant) base * 1.6f else base
    }

    /** Фаза прохода; дальние листья сдвинуты на полшага относительно ближних. */
    fun phase(seconds: Float, index: Int, count: Int, distant: Boolean): Float {
        val period = cycleSeconds(distant, index)
        // Coercing to 1 avoids dividing by zero when count is 0. With count 6, distant index 2
        // gives 2.5/6 ≈ 0.417.
        val stagger = (index + if (distant) 0.5f else 0f) / count.coerceAtLeast(1)
        return (seconds / period + stagger) % 1f
    }

    /** Горизонтальная позиция листа (доля ширины) — центр одной из `count` полос. */
    fun lane(index: Int, count: Int, distant: Boolean): Float {
        // Multiplying by count−1 walks the lanes backwards. With count 6, near index 1 lands in
        // lane 5, giving (5+0.5)/6 ≈ 0.917. Count 0 or 1 always returns 0.5.
        val step = (index * (count - 1).coerceAtLeast(1) + if (distant) count / 2 else 0) % count.coerceAtLeast(1)
        val span = count.coerceAtLeast(1).toFloat()
        return (step + 0.5f) / span
    }

    /** Проявленность 0..100 → alpha 0..1. */
    fun lighteningAlpha(percent: Int): Float = percent.coerceIn(0, 100).toFloat() / 100f

    /** Alpha для листа: ближние — половина от полной, дальние — 0.8 от полной. */
    fun leafLighteningAlpha(percent: Int, distant: Boolean): Float {
        val full = lighteningAlpha(percent)
        // At lightening 100, near leaves get 0.5 and distant leaves 0.8.
        return full * if (distant) 0.8f else 0.5f
    }

    /** Тон осветления (ARGB): чёрный для тёмной темы, белый для светлой. */
    fun lighteningTintArgb(dark: Boolean): Long = if (dark) 0xFF000000L else 0xFFFFFFFFL

    /** Коэффициент параллакса для дальних и ближних листьев. */
    fun parallax(distant: Boolean): Float = if (distant) 0.21f else 0.30f
}
