package ru.garsario.garsario.feature.chats.ui.media

import ru.garsario.garsario.core.util.RuFormats

/**
 * Все тексты подсистемы вложений — по-русски, простым языком: понятно, что случилось и что
 * сделать.
 */
internal object MediaTexts {

    // --- Ошибки подготовки медиа -------------------------------------------------------------

    /** Не получилось подготовить фото. */
    const val PHOTO_FAILED = "не удалось подготовить фото"

    /** Не получилось загрузить фото. */
    const val PHOTO_LOAD_FAILED = "Не удалось загрузить фото"

    /** Запись не получилась. */
    const val RECORD_FAILED = "запись не получилась, попробуйте ещё раз"

    /** Запись не стартовала. */
    const val RECORD_START_FAILED = "не удалось начать запись — возможно, микрофон занят"

    /** Нет приложения камеры. */
    const val NO_CAMERA_APP = "на телефоне не нашлось приложения камеры"

    /** Не получилось прочитать видео. */
    const val VIDEO_READ_FAILED = "не удалось прочитать видео"

    /** Не получилось прочитать файл. */
    const val FILE_READ_FAILED = "не удалось прочитать файл"

    // --- Ожидание обработки видео ------------------------------------------------------------

    /** Заголовок окна ожидания. */
    const val VIDEO_PREPARING_TITLE = "Готовим видео…"

    /** Текст окна ожидания. */
    const val VIDEO_PREPARING_TEXT =
        "Делаем ролик легче, чтобы он ушёл даже при слабом интернете. Это займёт немного времени."

    /** Одно видео уже готовится. */
    const val VIDEO_ALREADY_PREPARING =
        "Одно видео уже готовится — дождитесь, пожалуйста"

    /**
     * Unlike VIDEO_ALREADY_PREPARING, this asks the user to retry in about a minute instead of
     * waiting.
     */
    const val VIDEO_COMPRESSOR_BUSY =
        "Телефон сейчас готовит другое видео — попробуйте, пожалуйста, через минуту"

    /**
     * The 23 MB limit is written into this text and into fileTooBig; change both together if the
     * send limit changes. Size is shown rounded by RuFormats.approxMegabytes.
     */
    fun videoTooHeavy(bytes: Long): String =
        "Этот ролик весит около ${RuFormats.approxMegabytes(bytes)} МБ, а отправить можно примерно до 23 МБ.\n\n" +
            "Снимите видео покороче — до минуты — и оно уйдёт."

    /** Заголовок окна отказа: видео тяжелее лимита. */
    const val VIDEO_TOO_HEAVY_TITLE = "Видео слишком большое"

    /** Номер страницы из общего числа. */
    fun pageOf(page: Int, total: Int): String = "$page из $total"

    const val CAMERA_NEEDED = "Нужен доступ к камере"
    const val MIC_NEEDED = "Нужен доступ к микрофону"
    /**
     * Lowercase like the other reasons meant for error(). The two texts above start with a
     * capital, so they read as standalone text.
     */
    const val NO_PICKER_APP = "на телефоне не нашлось окна выбора файлов"

    /** Не получилось воспроизвести. */
    const val PLAY_FAILED = "Не удалось воспроизвести"

    /** Не получилось воспроизвести видео. */
    const val VIDEO_PLAY_FAILED =
        "Не удалось воспроизвести видео. Проверьте интернет и попробуйте ещё раз."

    /** Не получилось скачать файл. */
    const val FILE_DOWNLOAD_FAILED =
        "Не удалось скачать файл. Проверьте интернет и попробуйте ещё раз."

    /** Файла больше нет на телефоне. */
    const val FILE_MISSING = "Файла уже нет на телефоне."

    /** На телефоне нет приложения, которое умеет открывать такие файлы. */
    const val FILE_NO_APP = "На телефоне нет приложения, которое открывает такие файлы."

    /** Кнопка открытия файла. */
    const val OPEN_FILE = "Открыть файл"

    /** Кнопка открытия видео. */
    const val OPEN_VIDEO = "Открыть видео"

    /** Кнопка открытия фото. */
    const val OPEN_PHOTO = "Открыть фото"

    // --- Валидация перед отправкой (файл) ----------------------------------------------------

    /** Заголовок окна отказа: файл тяжелее лимита. */
    const val FILE_TOO_BIG_TITLE = "Файл слишком большой"

    /** Текст отказа для файла: сколько весит и сколько можно. */
    fun fileTooBig(bytes: Long): String =
        "Этот файл весит около ${RuFormats.approxMegabytes(bytes)} МБ, а отправить можно примерно до 23 МБ.\n\n" +
            "Попробуйте, пожалуйста, отправить файл поменьше."

    /**
     * Reasons such as PHOTO_FAILED or NO_CAMERA_APP start in lowercase so they read correctly
     * after the "Ошибка: " prefix.
     */
    fun error(reason: String): String = "Ошибка: $reason"

    // --- Кнопки ------------------------------------------------------------------------------

    const val UNDERSTOOD = "Понятно"
    const val CANCEL = "Отменить"
    const val OPEN_SETTINGS = "Настройки"
    const val BACK = "Назад"

    // --- Выбор источника вложения ------------------------------------------------------------

    const val ATTACH = "Вложение"
    /**
     * Only this source label mentions choosing several items at once.
     */
    const val SHEET_PHOTOS = "Фото (можно несколько)"
    const val SHEET_FILE = "Файл"
    const val SHEET_TAKE_PHOTO = "Снять фото"
    const val SHEET_TAKE_VIDEO = "Снять видео"
    const val SHEET_VIDEO_GALLERY = "Видео из галереи"

    // --- Воспроизведение ---------------------------------------------------------------------

    const val PLAY = "Воспроизвести"
    const val PAUSE = "Пауза"

    // --- Запись и отправка -------------------------------------------------------------------

    const val RECORDING = "Идёт запись…"
    const val SEND = "Отправить"
    const val RECORD_VOICE = "Записать голосовое"
}
