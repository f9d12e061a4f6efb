package ru.garsario.garsario.feature.auth.ui

/** Публичное состояние не содержит значений полей ввода. */
data class LoginUiState(
	val loading: Boolean = false,
	val failure: AuthFailure? = null
)
