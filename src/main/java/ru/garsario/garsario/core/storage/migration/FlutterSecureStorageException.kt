package ru.garsario.garsario.core.storage.migration

/**
 * Ошибка работы с Flutter secure storage; [reason] уточняет причину.
 */
class FlutterSecureStorageException(
    val reason: Reason,
    message: String,
    cause: Throwable? = null,
) : Exception(message, cause) {
    /**
     * Lets callers branch on the cause without parsing the message.
     */
    enum class Reason { ESP_UNAVAILABLE, UNREADABLE, WRITE_FAILED }
}
