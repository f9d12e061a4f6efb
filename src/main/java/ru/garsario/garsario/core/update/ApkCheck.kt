package ru.garsario.garsario.core.update

/** Проверка локального файла обновления. */
sealed interface ApkCheck {
    /**
     * versionCode is widened to Long, whatever the platform version.
     */
    data class Ok(val versionCode: Long) : ApkCheck
    /**
     * Returned for a missing, empty or unparsable file, or one from another package.
     */
    data object Broken : ApkCheck
}
