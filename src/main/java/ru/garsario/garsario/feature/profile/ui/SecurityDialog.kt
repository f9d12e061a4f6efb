package ru.garsario.garsario.feature.profile.ui

/**
 * Private to this file, so only code here can name these values.
 */
private enum class SecurityDialog { Login, Password, RevokeAll }
