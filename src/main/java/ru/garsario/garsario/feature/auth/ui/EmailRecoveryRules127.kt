/*
 * Client-side checks for the email recovery form: address shape, six-digit code and a matching
 * new-password pair, plus a fixed neutral notice text.
 */
package ru.garsario.garsario.feature.auth.ui

object EmailRecoveryRules127 {
	const val genericMessage: String =
		"Если аккаунт найден и почта заранее подтверждена, на неё придёт код. " +
			"Проверьте также папку «Спам»."

	fun email(value: String): Boolean {
		// Trimming means surrounding spaces pass but inner whitespace fails; a1@b..c fails because
		// of the empty domain label.
		val normalized = value.trim()
		val parts = normalized.split('@')
		return normalized.length <= 254 &&
			parts.size == 2 &&
			parts[0].length in 1..64 &&
			'.' in parts[1] &&
			parts[1].split('.').all { it.isNotEmpty() } &&
			normalized.none { it.isWhitespace() || it in "" }
	}

	fun code(value: String): Boolean =
		value.length == 6 && value.all { it in '0'..'9' }

	/**
	 * Length is checked first, so a short mismatched pair reports length.
	 */
	fun password(value: String, repeat: String): String? = when {
		value.length !in 8..128 -> "Новый пароль должен содержать от 8 до 128 символов"
		value != repeat -> "Пароли не совпадают"
		else -> null
	}
}
