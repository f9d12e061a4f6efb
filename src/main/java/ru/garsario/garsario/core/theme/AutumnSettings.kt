package ru.garsario.garsario.core.theme

/**
 * Настройки осеннего фона с падающими листьями.
 *
 *   - [density] 0..100 — плотность листьев; дефолт 70.
 *   - [speed] 0..100 — скорость падения; дефолт 70.
 *   - [lightening] 0..100 — проявленность листьев: 0 = полностью скрыты, 100 = полностью видны.
 */
data class AutumnSettings(
    /** Плотность листьев, 0..100 (дефолт 70). */
    val density: Int = DefaultDensity,
    /** Скорость падения, 0..100 (дефолт 70). */
    val speed: Int = DefaultSpeed,
    /** Проявленность листьев, 0..100 (дефолт 0). */
    val lightening: Int = DefaultLightening,
) {
    /** Копия со значениями, ограниченными диапазоном 0..100. */
    fun normalized(): AutumnSettings = copy(
        density = density.coerceIn(0, 100),
        speed = speed.coerceIn(0, 100),
        lightening = lightening.coerceIn(0, 100),
    )

    /**
     * The constructor does not clamp; only normalized() brings values into 0..100.
     */
    companion object {
        const val DefaultDensity = 70
        const val DefaultSpeed = 70
        // Unlike density and speed, lightening defaults to 0, which leaves the leaves fully
        // hidden.
        const val DefaultLightening = 0
    }
}
