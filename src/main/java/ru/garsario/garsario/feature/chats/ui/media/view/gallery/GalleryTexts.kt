/*
 * Holds the Russian text shown by the media gallery screen. Fixed labels and messages are
 * constants. Functions build the strings that depend on a chat title, an attachment count or a
 * thumbnail position.
 */
package ru.garsario.garsario.feature.chats.ui.media.view.gallery

object GalleryTexts {
    const val BACK = "Назад"
    const val SHOW_IN_CHAT = "Показать в чате"
    const val REPLY = "Ответ"
    const val REPLY_LONG = "Ответить на это сообщение"
    const val SHARE = "Поделиться"
    /**
     * A null title falls back to the generic word "чат", so the prefix always has a target.
     */
    fun forwarding(title: String?): String = "Пересылаем: ${title ?: "чат"}"
    const val SHARE_FAILED = "Не удалось подготовить файл. Проверьте интернет и попробуйте ещё раз."
    const val SAVE = "Сохранить в галерею"
    const val SAVED = "Сохранено в галерею, папка «HEON»"
    const val SAVE_USE_SHARE = "На этом телефоне сохраните через «Поделиться» — выберите там галерею."
    const val SAVE_FAILED = "Не удалось сохранить. Проверьте интернет и попробуйте ещё раз."
    const val FAVORITE = "Избранное"
    const val FAVORITE_ADD = "Добавить в избранное"
    const val FAVORITE_REMOVE = "Убрать из избранного"
    const val FAVORITE_ADDED = "Добавлено в избранное"
    const val FAVORITE_REMOVED = "Убрано из избранного"
    const val REACT = "Поставить реакцию"
    const val FORWARD = "Переслать"
    const val DELETE = "Удалить"
    const val DELETE_TITLE = "Удалить сообщение?"
    /**
     * Only counts above 1 give the longer text with the count, e.g. 3 ends with "(3)."; 1, 0 or
     * negatives give the short sentence.
     */
    fun deleteText(attachments: Int): String =
        if (attachments > 1) {
            "Сообщение исчезнет у всех участников чата вместе со всеми фото в нём ($attachments)."
        } else {
            "Оно исчезнет у всех участников чата."
        }
    const val MORE = "Ещё"
    const val PLAY_VIDEO = "Смотреть видео"
    /**
     * The numbers are printed as passed, e.g. thumb(true, 2, 5) gives "Видео 2 из 5", so callers
     * choose the base of the index.
     */
    fun thumb(video: Boolean, index: Int, total: Int): String =
        "${if (video) "Видео" else "Фото"} $index из $total"
}
