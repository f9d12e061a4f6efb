package ru.garsario.garsario.core.storage.migration

/**
 * Различает «значения нет» (`value == null`, `failure == null`)
 * и «чтение не удалось» (`failure != null`).
 */
internal data class SecureRead(
    val value: String?,
    val failure: FlutterSecureStorageException.Reason?,
) {
    /**
     * Check this before value: a failed read also has a null value.
     */
    val failed: Boolean get() = failure != null
}
