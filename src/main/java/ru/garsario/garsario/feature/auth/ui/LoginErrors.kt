/*
 * Login field errors; isValid holds only when both messages are null.
 */
package ru.garsario.garsario.feature.auth.ui

data class LoginErrors(
	val identifier: String? = null,
	val password: String? = null
) {
	val isValid: Boolean
		get() = identifier == null && password == null
}
