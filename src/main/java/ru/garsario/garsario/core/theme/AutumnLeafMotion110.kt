package ru.garsario.garsario.core.theme

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

/**
 * Математика движения осенних листьев: падение, боковой дрейф и 3D-кувырок
 * в нескольких слоях глубины.
 */
object AutumnLeafMotion110 {

    /** Количество слоёв глубины. */
    const val Layers: Int = 3

    /** Псевдослучайное значение [0,1] из [index × JitterA + layer × JitterB + salt × JitterC + base] mod (JitterMod+1). */
    private fun seed(index: Int, layer: Int, salt: Int): Float {
        // Index 1, layer 0, salt 1 gives 73+31+41 = 145, and 145 % 101 = 44, so 0.44. The
        // remainder tops out at 100, so both 0 and 1 are reachable.
        val raw = index * PRNGJitterA + layer * PRNGJitterB + salt * PRNGJitterC + PRNGJitterBase
        return (raw % (PRNGJitterMod + 1)) / PRNGJitterMod.toFloat()
    }

    /** Глубина листа: слой 0 — дальний (малая глубина), слой 2 — ближний. */
    fun depth(index: Int, layer: Int): Float = when (layer.coerceIn(0, 2)) {
        // The range uses the clamped layer but seed uses the raw one, so out-of-range layers still
        // vary.
        0 -> 0.12f + seed(index, layer, 1) * 0.19f      // дальний [0.12,0.31]
        1 -> 0.40f + seed(index, layer, 1) * 0.24f      // средний [0.40,0.64]
        else -> 0.75f + seed(index, layer, 1) * 0.24f   // ближний [0.75,0.99]
    }

    /** Период падения в секундах; с ростом глубины короче (множитель `1.85 − depth`). */
    fun period(index: Int, layer: Int): Float =
        (LayerPeriodBase + seed(index, layer, 2) * LayerPeriodSpread) * (1.85f - depth(index, layer))

    /** Шаг анимации: прошедшее время, ограниченное [0, MaxTickDeltaSeconds], с учётом скорости. */
    fun advanceSeconds(elapsedNanos: Long, speed: Int): Float =
        (elapsedNanos / 1_000_000_000f).coerceIn(0f, MaxTickDeltaSeconds) *
            AutumnFoliage.speedMultiplier(speed)

    /**
     * Поза листа в момент [seconds]: положение, размер, глубина, повороты, масштаб и прозрачность.
     */
    fun pose(seconds: Float, index: Int, count: Int, layer: Int): Pose {
        val depth = depth(index, layer)
        val angle = seed(index, layer, 3) * 6.283185f
        // Negative time is treated as 0.
        val t = seconds.coerceAtLeast(0f)
        val arg = t * (0.48f * depth + 0.42f)
        // This is the vertical phase in [0,1). Each layer is offset by 0.31 of a cycle divided by
        // count.
        val cycle = (t / period(index, layer) +
            (index + layer * LayerStagger) / count.coerceAtLeast(1)) % 1f
        // Only layer 0 takes the distant half-lane shift.
        val laneCenter = AutumnFoliage.lane(index, count, layer == 0)
        val drift = sin(t * LaneLeadRate) * SlowLaneLead +
            sin(arg * MicroFreqY + angle) * (FastLaneLeadAmp * depth + FastLaneLeadBase)
        val tumble = sin(arg * MicroFreqX + 1.7f * angle)
        // Drift plus wobble can move x by up to about 0.082 of the width, so edge lanes can leave
        // [0,1].
        val x = laneCenter + drift + MicroLaneAmp * tumble * depth
        val spin = arg * (seed(index, layer, 4) + 0.8f) + angle
        // Depth 0.12 gives about 8.5–12.5 dp, and depth 0.99 gives about 43.3–47.3 dp.
        val sizeDp = MinLeafSizeDp + depth * depth * FallDriftRange + seed(index, layer, 5) * HDriftRange
        return Pose(
            x = x,
            y = cycle,
            sizeDp = sizeDp,
            depth = depth,
            rotationX = sin(0.73f * spin) * (28f * depth + 24f),
            rotationY = cos(0.91f * spin + angle) * (100f * depth + 50f),
            rotationZ = tumble * 13f + (angle * 57.29578f + sin(0.47f * spin) * 58f),
            scaleX = cos(0.83f * spin) * 0.1f + 0.9f,
            scaleY = 0.94f + sin(0.57f * spin) * 0.06f,
            alpha = (0.67f * depth + 0.24f) * (abs(cos(spin)) * 0.22f + 0.78f),
        )
    }

    /**
     * x is a fraction of the width, and y is the fall phase in [0,1), not pixels.
     */
    data class Pose(
        val x: Float,
        val y: Float,
        val sizeDp: Float,
        val depth: Float,
        val rotationX: Float,
        val rotationY: Float,
        val rotationZ: Float,
        val scaleX: Float,
        val scaleY: Float,
        val alpha: Float,
    )

    // Параметры псевдослучайного seed.
    private const val PRNGJitterA = 73
    private const val PRNGJitterB = 197
    private const val PRNGJitterC = 31
    private const val PRNGJitterBase = 41
    private const val PRNGJitterMod = 100
    private const val LayerPeriodBase = 13f
    private const val LayerPeriodSpread = 13f
    private const val SlowLaneLead = 0.035f   // медленный общий дрейф
    private const val FastLaneLeadAmp = 0.027f  // быстрый дрейф, зависящий от глубины
    private const val FastLaneLeadBase = 0.012f
    private const val LaneLeadRate = 0.27f
    private const val MicroLaneAmp = 0.008f  // мелкое покачивание
    private const val MicroFreqX = 1.37f
    private const val MicroFreqY = 0.63f
    private const val LayerStagger = 0.31f
    private const val MinLeafSizeDp = 8f
    private const val FallDriftRange = 36f
    private const val HDriftRange = 4f
    /**
     * The cap keeps a long pause from jumping the leaves: 0.5 s elapsed at speed 70 advances only
     * 0.1 s, and a negative delta advances 0.
     */
    private const val MaxTickDeltaSeconds = 0.1f
}
