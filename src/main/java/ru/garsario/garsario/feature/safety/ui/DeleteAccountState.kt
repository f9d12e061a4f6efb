package ru.garsario.garsario.feature.safety.ui

/**
 * UI-состояние экрана удаления аккаунта.
 */
data class DeleteAccountState(
    val deleting: Boolean = false,
    val error: String? = null,
    val notSupported: Boolean = false,
)
