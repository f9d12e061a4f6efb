package ru.garsario.garsario.feature.auth.ui

/** Which auth form is shown. */
private enum class AuthPage { Login, Register }
