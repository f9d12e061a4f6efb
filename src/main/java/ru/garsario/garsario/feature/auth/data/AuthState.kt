/*
 * Immutable auth snapshot that starts at Unknown status, with no user, no loading, and no error or
 * session-end notice.
 */
package ru.garsario.garsario.feature.auth.data

import ru.garsario.garsario.core.api.SessionEnd

data class AuthState(
    val status: AuthStatus = AuthStatus.Unknown,
    val user: UserModel? = null,
    val loading: Boolean = false,
    val error: String? = null,
    val endNotice: SessionEnd? = null,
    val endMessage: String? = null,
)
