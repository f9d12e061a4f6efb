package ru.garsario.garsario.core.api

/** Why a session ended without the user logging out. */
enum class SessionEnd {
    /** 403 with the ban message: the account is blocked. */
    Banned,

    /** 401 with the delete message: the account no longer exists. */
    Deleted,

    /** The server refused the refresh token; the user signs in again. */
    Expired,
}
