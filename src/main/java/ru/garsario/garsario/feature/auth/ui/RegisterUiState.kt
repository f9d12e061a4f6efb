/*
 * Holds the registration screen's loading flag and optional failure, defaulting to not loading and
 * no failure.
 */
package ru.garsario.garsario.feature.auth.ui

data class RegisterUiState(
    val loading: Boolean = false,
    val failure: AuthFailure? = null,
)
