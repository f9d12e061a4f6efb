package ru.garsario.garsario.feature.auth.ui

/** One shot of an auth error. The [id] tells apart failures that share the
 *  same text. */
data class AuthFailure(val id: Long, val message: String?)
