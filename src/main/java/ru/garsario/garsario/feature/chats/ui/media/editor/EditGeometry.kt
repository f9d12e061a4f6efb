package ru.garsario.garsario.feature.chats.ui.media.editor

/**
 * Геометрия правки медиа: сколько четвертей оборота и какая прямоугольная подобласть кадра
 * оставлена.
 */
data class EditGeometry(
    val quarterTurns: Int = 0,
    val crop: NRect = NRect.FULL,
) {
    /** Ничего не изменено: нет поворота, кадр целиком. */
    val isIdentity: Boolean get() = quarterTurns == 0 && crop == NRect.FULL
}
