package ru.garsario.garsario.feature.chats.ui.info

object ContactAvatarPull {
    /**
     * Один шаг интерактивной оттяжки по новому смещению скролла.
     * @param progress  текущая 0..1
     * @param deltaY    смещение пальца за кадр (px); >0 — вниз
     * @param atTop     скролл на самом верху
     * @param rangePx   сколько px протяжки = полное раскрытие
     */
    fun step(
        progress: Float,
        deltaY: Float,
        atTop: Boolean,
        rangePx: Float,
    ): Step {
        // A NaN or infinite progress is treated as fully collapsed.
        val p = if (progress.isFinite()) progress.coerceIn(0f, 1f) else 0f
        // Bad input consumes nothing and only normalizes the progress.
        if (!deltaY.isFinite() || !rangePx.isFinite() || rangePx <= 0f) return Step(p, 0f)

        // Раскрытие (deltaY > 0) — только когда скролл на самом верху; сворачивание — всегда.
        if (deltaY > 0f && !atTop) return Step(p, 0f)

        // Overshoot is clamped, so consumed can be less than deltaY. For example, p=0.8,
        // deltaY=40, rangePx=100 gives next=1 and consumed=20, which leaves 20 px unconsumed.
        val next = (p + deltaY / rangePx).coerceIn(0f, 1f)
        val consumed = (next - p) * rangePx
        return Step(next, consumed)
    }

    /** Сглаживание smoothstep: 3p² − 2p³. */
    fun fraction(progress: Float): Float {
        val p = if (progress.isFinite()) progress.coerceIn(0f, 1f) else 0f
        return p * p * (3f - 2f * p)
    }

    /** Снэп: ниже порога — закрываем, выше — раскрываем. */
    fun settle(
        progress: Float,
        collapsing: Boolean = false,
    ): Float = if (!collapsing && progress >= 0.45f) 1f else 0f

    data class Step(
        val progress: Float,
        val consumedY: Float,
    )
}
