package ru.garsario.garsario.feature.profile.ui

/**
 * Internal, so the security screen in its own file can name these values.
 */
internal enum class SecurityDialog { Login, Password, RevokeAll }
