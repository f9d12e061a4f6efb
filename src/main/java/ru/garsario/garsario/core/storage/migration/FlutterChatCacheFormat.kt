package ru.garsario.garsario.core.storage.migration

/**
 * Раскладка и именование данных кеша чатов Flutter-приложения на диске.
 */
object FlutterChatCacheFormat {
    /** Имя директории кеша чатов. */
    const val CACHE_DIR = "chat_cache"
    const val CHATS_FILE = "chats.json"
    const val OUTBOX_DIR = "chat_outbox"
    const val OUTBOX_INDEX_FILE = "outbox_chats.json"

    /** `msg_<chat>.json` — префикс/суффикс имени файла сообщений. */
    const val MESSAGES_FILE_PREFIX = "msg_"
    /**
     * For chat 42 the messages file is msg_42.json.
     */
    const val MESSAGES_FILE_SUFFIX = ".json"

    /** Префиксы локальных идентификаторов и локальных файлов. */
    const val LOCAL_ID_PREFIX = "local_"
    const val LOCAL_FILE_PREFIX = "file://"
}
