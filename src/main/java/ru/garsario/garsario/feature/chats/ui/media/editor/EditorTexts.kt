/*
 * Fixed Russian labels for the photo editor screen, plus three helpers that build text from a
 * count, an index or a recipient name.
 */
package ru.garsario.garsario.feature.chats.ui.media.editor

/** Русские тексты редактора. */
internal object EditorTexts {
    const val SEND = "Отправить"
    const val CANCEL = "Отмена"
    const val CLOSE = "Закрыть"
    const val DONE = "Готово"
    const val SAVE = "Сохранить в галерею"
    const val SAVED = "Фото сохранено в галерею"
    const val SAVE_FAILED = "Не удалось сохранить фото"
    const val PHOTO_BROKEN = "Не удалось открыть фото"
    const val REMOVE_PHOTO = "Убрать это фото"
    const val DELETE_HINT = "Отпустите здесь, чтобы удалить"
    const val CROP = "Обрезать и повернуть"
    const val ROTATE = "Повернуть"
    const val FILTERS = "Фильтры"
    const val FILTER_HINT = "Проведите вверх для выбора фильтра"
    const val RESET = "Сбросить"
    const val TEXT = "Добавить текст"
    const val TEXT_PLACEHOLDER = "Напишите текст"
    const val DRAW = "Рисовать"
    const val UNDO = "Отменить последнее"
    const val EMOJI = "Добавить смайлик"
    const val THIN = "Тонкая линия"
    const val MEDIUM = "Средняя линия"
    const val THICK = "Толстая линия"
    const val CAPTION = "Добавить подпись…"
    const val ADD_MORE = "Добавить ещё фото"
    const val HD = "Качество HD"
    const val HD_OFF = "Обычное качество"
    const val HD_ON = "Качество HD включено"
    const val DISCARD_TITLE = "Отменить отправку?"
    const val DISCARD_TEXT = "Правки и подписи не сохранятся."
    const val DISCARD_YES = "Отменить отправку"
    const val DISCARD_NO = "Продолжить"
    const val PHOTO_N = "Фото"

    /**
     * The count appears only when more than one photo is selected: sendCount(3) gives "Отправить
     * (3)", while 1, 0 or any negative n give the bare SEND label.
     */
    fun sendCount(n: Int) = if (n > 1) "$SEND ($n)" else SEND

    /**
     * The name is inserted as given, so an empty name still yields the "Кому: " prefix.
     */
    fun recipient(name: String) = "Кому: $name"

    /**
     * i is zero-based and shown one-based: thumb(0, 4, true) gives "Фото 1 из 4, выбрано", and
     * with current false the suffix is dropped.
     */
    fun thumb(i: Int, n: Int, current: Boolean) =
        "Фото ${i + 1} из $n" + if (current) ", выбрано" else ""
}
