package ru.garsario.garsario.feature.auth.ui

/** Which auth form is shown. */
internal enum class AuthPage { Login, Register }
