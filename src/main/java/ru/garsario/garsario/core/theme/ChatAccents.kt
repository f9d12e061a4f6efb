package ru.garsario.garsario.core.theme

import androidx.compose.ui.graphics.Color
import kotlin.math.abs

/** Согласованные акцент-цвета для плашки непрочитанных / закрепа / аватара чата. */
data class ChatAccents(
    val unread: Color,
    val onUnread: Color,
    val pinned: Color,
    val avatar: Color,
    val onAvatar: Color,
)

/**
 * Выводит вспомогательные цвета диалога из палитры темы.
 * Заданные в палитре цвета имеют приоритет и доводятся до нужного контраста.
 */
fun AppPalette.chatAccents(): ChatAccents {
    val primaryHsl = primary.toHsl()
    val saturation = primaryHsl[1]
    // Hue of a nearly grey primary is meaningless, so it is replaced rather than boosted.
    val baseHue = if (saturation < 0.12f) 195f else primaryHsl[0]
    // Для почти серого primary берётся фиксированный оттенок 195°,
    // насыщенность не опускается ниже 0.72.
    val accent = fromHsl(
        h = baseHue,
        s = maxOf(saturation, 0.72f),
        l = if (isDark) 0.62f else 0.43f,
    )
    // Palette overrides win over the derived accent. The unread tone needs contrast 4.5 against
    // background, while the pinned tint needs only 3.0.
    val unreadBackground = accessibleTone(unread ?: accent, background, 4.5)
    // An explicit avatarBackground is used as is. Otherwise surface is mixed toward accent, 32% in
    // dark and 20% in light.
    val avatarBackground = avatarBackground ?: androidx.compose.ui.graphics.lerp(
        start = surface,
        stop = accent,
        fraction = if (isDark) 0.32f else 0.2f,
    )
    // The unread text colour is derived from the adjusted unreadBackground, so it follows whatever
    // tone was chosen.
    return ChatAccents(
        unread = unreadBackground,
        onUnread = unreadBackground.readableOn(Color.White),
        pinned = accessibleTone(pinned ?: accent, background, 3.0),
        avatar = avatarBackground,
        onAvatar = accessibleTone(avatarForeground ?: accent, avatarBackground, 4.5),
    )
}

/**
 * Подбирает яркий цвет отметки прочтения.
 *
 * Оттенок ограничен диапазоном 195–215°, насыщенность — не ниже 0.85,
 * а контраст с фоном должен быть не меньше 3.
 */
fun vividReadTick(color: Color?, dark: Boolean, background: Color): Color {
    val base = (color ?: Color(0xFF53BDEB)).toHsl()
    val tuned = fromHsl(
        h = base[0].coerceIn(195f, 215f),
        s = maxOf(base[1], 0.85f),
        l = if (dark) 0.64f else 0.45f,
    )
    if (tuned.contrastRatio(background) >= 3.0) return tuned

    // Оттенок и насыщенность сохраняются, меняется только светлота: берётся
    // вариант, ближайший по L к исходному, среди затемнённого и осветлённого.
    val lighter = candidate(base, background, tuned, target = 1f)
    val darker = candidate(base, background, tuned, target = 0f)
    // Darker is listed first, so on equal lightness distance minByOrNull keeps the darker one.
    return listOfNotNull(darker, lighter)
        .minByOrNull { abs(it.toHsl()[2] - tuned.toHsl()[2]) }
        ?: background.readableOn(tuned, 3.0)
}

private fun candidate(
    base: FloatArray,
    background: Color,
    original: Color,
    target: Float,
): Color? {
    val pure = fromHsl(
        h = base[0].coerceIn(195f, 215f),
        s = maxOf(base[1], 0.85f),
        l = target,
    )
    // Pure is the end point of the search. If even it fails, this direction is dropped.
    if (pure.contrastRatio(background) < 3.05) return null
    val hsl = original.toHsl()
    var low = 0f
    var high = 1f
    // Двоичный поиск наименьшего сдвига светлоты к target с достаточным контрастом.
    repeat(24) {
        val mid = (low + high) / 2f
        val value = fromHsl(hsl[0], hsl[1], hsl[2] + (target - hsl[2]) * mid)
        if (value.contrastRatio(background) >= 3.05) high = mid else low = mid
    }
    // High always holds a passing fraction: it starts at 1, which pure has already passed.
    return fromHsl(hsl[0], hsl[1], hsl[2] + (target - hsl[2]) * high)
}
