/*
 * Holds the fixed Russian labels for the calls log screen: the title, the empty, loading and error
 * states, retry, fallback labels, the permission prompt and the call button, plus a builder for
 * the caller caption.
 */
package ru.garsario.garsario.feature.calls.log

object CallsLogTexts {
    const val TITLE = "Звонки"

    // Пустое состояние — журнал звонков.
    const val EMPTY_TITLE = "Звонков пока не было"
    const val EMPTY_TEXT = "Здесь появятся вызовы — кому звонили вы и кто звонил вам."

    // Состояние загрузки.
    const val LOADING_TITLE = "Загружаем…"
    const val LOADING_TEXT = "Это займёт пару секунд"

    // Состояние ошибки.
    const val ERROR_TITLE = "Журнал не открылся"
    /**
     * The embedded newline splits this message into two lines wherever it is shown as one text.
     */
    const val ERROR_TEXT = "Не удалось загрузить журнал звонков.\nПроверьте подключение к интернету."
    const val RETRY = "Повторить"

    /** Подпись «Звонил: <имя>». */
    fun caller(name: String) = "Звонил: $name"

    // Резервные подписи.
    const val CALL_FALLBACK = "Звонок"
    const val CHAT_FALLBACK = "Чат"

    const val NEED_PERMISSION = "Нужен доступ к микрофону/камере"
    const val CANCEL = "Отмена"

    const val CALL = "Позвонить"
}
